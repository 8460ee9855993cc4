package app.ad;

public class UserConfigSaveTask extends AsyncRequestTask {

    public final ItemStore owner;
    public final AudioSettings content;

    public UserConfigSaveTask(final ItemStore owner, final RequestType requestType, final AudioSettings content) {
        super(requestType, 0L, 0);
        this.owner = owner;
        this.content = content;
    }

    @Override
    public boolean doRequest() throws Exception {
        final DataStore sink = ItemStore.getSink(this.owner);
        final AudioSettings content = this.content;
        // sink must be a FileDataStore, or the cast throws.
        final FileDataStore fileStore = (FileDataStore) sink;
        // Deleted first so the file holds only this write; the task's result is whether the write
        // succeeded.
        fileStore.delete("user_config.txt");
        return fileStore.write(content.toString().getBytes(), "user_config.txt").succeeded;
    }
}
