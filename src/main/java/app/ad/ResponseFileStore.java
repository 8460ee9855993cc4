/*
 * Persists ad responses and config snapshots as files in one subdirectory, pairing each data file
 * with an empty "_SUCCESS" marker written after it. Readers accept only files whose marker exists
 * and delete unmarked, unreadable or unparsable ones, so a torn write is cleaned up on the next
 * load. Responses are stored per ad id. Configs are stored per timestamp, and loadConfigs keeps
 * only the newest one, deleting older files.
 */
package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.ResponseParser;
import com.adkit.sdk.core.ConfigSnapshot;
import app.ad.error.ErrorInfo;
import app.ad.model.MediaConfig;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import com.adkit.sdk.core.model.ConfigCommand;
import app.ad.error.data.AdTag;
import com.adkit.sdk.core.parse.ParseFailure;
import a.b.a.a.result.Pair;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.util.text.StringUtil;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFileStore implements ResponseStore {
    public static final String TAG = "a.b.a.ba";

    public final File directory;

    public ResponseFileStore(File dir) {
        // Nothing here creates this subdirectory; if it is missing, FileOutputStream fails and
        // writeFile returns that as a storage failure.
        this.directory = new File(dir, "org.example.sdkcache");
    }

    /**
     * For time 42 this returns "adcfg-42.json"; loadConfigs parses the number back out of such
     * names.
     */
    public static String configFileName(long time) {
        final StringBuilder sb = StringUtil.newBuilder("adcfg-");
        sb.append(Long.toString(time));
        sb.append(".json");
        return sb.toString();
    }

    /**
     * The marker goes first, so an interrupted delete leaves at most an unmarked data file, which
     * readFile then removes. File.delete just returns false for a file that doesn't exist.
     */
    public final void deleteFiles(String fileName) {
        fileFor(fileName + "_SUCCESS").delete();
        fileFor(fileName).delete();
    }

    // only files that have their "_SUCCESS" marker are read; unmarked files are removed.
    public final Result<byte[]> readFile(String fileName) {
        FileInputStream fos = null;
        try {
            // Clears whichever half of the pair exists, so a stray marker or unmarked data file is
            // gone after this call.
            if (!hasMarkedFile(fileName)) {
                deleteFiles(fileName);
                return Result.failure(AdErrorCode.STORAGE_ERROR);
            }
            byte[] temp;
            fos = new FileInputStream(fileFor(fileName));
            // The buffer is sized from the file's length at open time and filled by a single read
            // call.
            temp = new byte[(int) fos.getChannel().size()];
            fos.read(temp);
            return Result.success(temp);
        } catch (IOException ex) {
            Log.getStackTraceString(ex);
            return Result.failure(new ErrorInfo(AdErrorCode.STORAGE_ERROR, ex));
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Log.getStackTraceString(ex);
                // A return in finally replaces whatever the try block returned, so a close failure
                // turns even a successful read into a failure.
                return Result.failure(new ErrorInfo(AdErrorCode.STORAGE_ERROR, ex));
            }
        }
    }

    public final boolean hasMarkedFile(String fileName) {
        return fileFor(fileName + "_SUCCESS").exists() && fileFor(fileName).exists();
    }

    public void deleteConfig(long time) {
        deleteFiles(configFileName(time));
    }

    public void deleteResponse(Ad ad) {
        deleteFiles(ad.id + ".response.json");
    }

    public Result<List<Ad>> loadResponses(ResponseParser configParser) {
        final List<Ad> responses = new ArrayList<>();
        // read the response files and parse them
        final File[] files = directory.listFiles();
        // Every directory entry is checked. Marker files end in "_SUCCESS" and fail the suffix
        // test below; readFile looks for them itself.
        for (final File file : files) {
            final String fileName = file.getName();
            // skip this if it's not a response file
            if (!fileName.endsWith("response.json")) {
                continue;
            }
            // read the response file
            final Result<byte[]> readResult = readFile(fileName);
            if (!readResult.succeeded) {
                final String message = "failed to read response file: " + fileName + ", errorCode = " + readResult.error.errorCode;
                // remove it
                deleteFiles(fileName);
                continue;
            }
            // parse it
            final String responseString = new String(readResult.value);
            try {
                responses.add(configParser.parseResponse(responseString));
            } catch (org.json.JSONException | ParseFailure ex) {
                Log.getStackTraceString(ex);
                // remove it
                deleteFiles(fileName);
            }
        }
        // Always a success: files that fail only shrink the list, which is empty when none load.
        return Result.success(responses);
    }

    /**
     * Serializes the snapshot and stores it under the name built from m. A serialization failure
     * is returned before anything is written; a failed write is returned too.
     */
    public VoidResult saveConfig(ConfigSnapshot cfgSnapshot, long m) {
        // try to write the AdConfig to file
        String adConfigJson;
        final Result<String> adConfigResult = cfgSnapshot.toJson();
        if (!adConfigResult.succeeded) {
            return VoidResult.fail(adConfigResult.error);
        }
        adConfigJson = adConfigResult.value;
        final String fileName = configFileName(m);
        // getBytes uses the default charset, the same one new String uses when the file is read
        // back, so the text round-trips.
        return writeWithMarker(adConfigJson.getBytes(), fileName);
    }

    public VoidResult saveResponse(Ad ad) {
        return writeWithMarker(ad.rawResponse.getBytes(), ad.id + ".response.json");
    }

// writes the binary to file specified by fileName.
// if the write is successful, a "marker" file of the name fileName + "_SUCCESS" is also created to denote that
// the write is done. if either write fails, both files are removed and the failure is returned.
    public VoidResult writeWithMarker(byte[] bytes, String fileName) {
        final VoidResult fileResult = writeFile(bytes, fileName);
        if (!fileResult.succeeded) {
            deleteFiles(fileName);
            return fileResult;
        }
        // The marker is written only after the data has been synced, so a marker implies complete
        // data. If the process stops in between, the next read deletes the unmarked file.
        final VoidResult markerResult = writeFile(new byte[0], fileName + "_SUCCESS");
        if (!markerResult.succeeded) {
            deleteFiles(fileName);
            return markerResult;
        }
        return VoidResult.succeed();
    }

// returns a File object for the specified file name.
    public final File fileFor(String fileName) {
        return new File(directory, fileName);
    }

// writes the binary to the file specified by fileName and makes it readable for all.
// returns VoidResult.succeed() if the file was written, synced and closed; otherwise returns VoidResult.fail().
    public final VoidResult writeFile(byte[] bytes, String fileName) {
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing file of this name, so a rewrite replaces
            // the old content.
            fos = new FileOutputStream(fileFor(fileName));
            fos.write(bytes);
            File resp = fileFor(fileName);
            // Makes the file readable by every user (ownerOnly false). If that fails, the write
            // counts as failed, the bytes are not synced, and writeWithMarker deletes the file.
            if (resp.setReadable(true, false)) {
                fos.flush();
                // Forces the bytes to storage before success is reported, which writeWithMarker
                // relies on before writing the marker.
                fos.getFD().sync();
                return VoidResult.succeed();
            }
            return VoidResult.fail(AdErrorCode.STORAGE_ERROR);
        } catch (IOException ex) {
            Log.getStackTraceString(ex);
            return VoidResult.fail(new ErrorInfo(AdErrorCode.STORAGE_ERROR, ex));
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Log.getStackTraceString(ex);
                // As in readFile, a failed close overrides the result of the try block.
                return VoidResult.fail(new ErrorInfo(AdErrorCode.STORAGE_ERROR, ex));
            }
        }
    }


    public Result<Pair<Long, ConfigSnapshot>> loadConfigs(ResponseParser configParser) {
        /* Load the latest config */
        long timestamp = 0L;
        // The result when no config file loads: empty maps, a built-in media config and timestamp
        // 0.
        ConfigSnapshot config = new ConfigSnapshot(
                new HashMap<AdItem, Long>(),
                new HashMap<String, List<AdTag>>(),
                new MediaConfig(
                        "{\"ds\":[],\"sn\":false,\"rmcl\":false}",
                        new ArrayList<>(),
                        false,
                        null,
                        null,
                        false,
                        250000,
                        false));
        final String[] fileNames = directory.list(new CacheFileFilter(this));
        List<Long> timestamps = new ArrayList<>();
        final int length = fileNames.length;
        int i = 0;

        /* Extract timestamps from all config files */
        for (; i < length; i++) {
            final String filename = fileNames[i];
            final long parsed;
            try {
                // "adcfg-42.json" becomes "42" and then 42. A single name that does not reduce to
                // a number fails the whole load before any file is read or deleted.
                parsed = Long.parseLong(filename.replace("adcfg-", "").replace(".json", ""));
            } catch (NumberFormatException ex) {
                return Result.failure(new ErrorInfo(AdErrorCode.AD_CONFIG_PARSE_TIMESTAMP_EXCEPTION,
                        "failed to parse timestamp in filename", ex));
            }
            timestamps.add(parsed);
        }

        // Stamps are visited in listing order, not sorted. With stamps 5, 9, 7: 5 loads, then 9
        // loads and deletes file 5, then 7 is not newer than 9 and is deleted, leaving config 9.
        for (Long stamp : timestamps) {
            // Delete config files that are not newer than the latest one loaded
            if (stamp <= timestamp) {
                deleteFiles(configFileName(stamp));
                continue;
            }

            // A read failure deletes that file and then, through the check below, fails the whole
            // load, leaving later files untouched.
            final Result<byte[]> readResult = readFile(configFileName(stamp));
            Result<ConfigSnapshot> configResult;
            if (!readResult.succeeded) {
                deleteFiles(configFileName(stamp));
                configResult = Result.failure(readResult.error);
            } else {
                final String configString = new String(readResult.value);
                try {
                    final JSONObject object = new JSONObject(configString);
                    // Only SET_NEXT_PLAYABLE_TIMESTAMP_MS commands are kept, keyed by item; a
                    // later command for the same item overwrites an earlier one.
                    final List<ConfigCommand> commands = configParser.parseConfigCommands(object.getJSONArray("cc"));
                    final Map<AdItem, Long> nextPlayableTimestamps = new HashMap<>();
                    for (ConfigCommand command : commands) {
                        if (command.type == ConfigCommand.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                            nextPlayableTimestamps.put(command.item, command.value);
                        }
                    }
                    final Map<String, List<AdTag>> slotEntries = configParser.parseSlotEntries(object.getJSONArray("ss"));
                    final MediaConfig adSlot = configParser.parseMediaConfig(object.getJSONObject("mcfg"));
                    configResult = Result.success(new ConfigSnapshot(nextPlayableTimestamps, slotEntries, adSlot));
                } catch (ParseFailure ex) {
                    configResult = Result.failure(new ErrorInfo(ex.errorCode, ex));
                } catch (JSONException ex) {
                    configResult = Result.failure(new ErrorInfo(AdErrorCode.AD_CONFIG_DESERIALIZE_EXCEPTION,
                            "failed to deserialize AdConfig", ex));
                }
            }

            if (!configResult.succeeded) {
                return Result.failure(configResult.error);
            }

            config = configResult.value;
            // Delete the previously loaded config file
            deleteFiles(configFileName(timestamp));
            timestamp = stamp;
        }

        return Result.success(new Pair<>(timestamp, config));
    }
}
