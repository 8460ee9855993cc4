/*
 * Saves the audio settings as text: it replaces user_config.txt in the factory's response store
 * with the settings' toString() bytes and reports whether the write succeeded.
 */
package app.ad;

public class UserConfigSaveTask extends AsyncRequestTask {

    public final RequestFactory owner;
    public final AudioSettings content;

    public UserConfigSaveTask(final RequestFactory owner, final RequestType requestType, final AudioSettings content) {
        super(requestType, 0L, 0);
        this.owner = owner;
        this.content = content;
    }

    @Override
    public boolean doRequest() throws Exception {
        final ResponseStore sink = RequestFactory.getSink(this.owner);
        final AudioSettings content = this.content;
        // The sink must be a ResponseFileStore; any other store makes this cast throw.
        final ResponseFileStore fileStore = (ResponseFileStore) sink;
        fileStore.deleteFiles("user_config.txt");
        return fileStore.writeWithMarker(content.toString().getBytes(), "user_config.txt").succeeded;
    }
}
