/*
 * Runs the ad network work: ad requests that refresh the local ad store, plus ad, VAST and error
 * beacons. Each enqueue method appends a task to a TaskExecutor and wakes its workers. Ad
 * requests, error beacons and ad beacons go to taskQueue, while VAST beacons go to
 * backgroundQueue. An ad request sends the keys already stored, maps the HTTP outcome to an error
 * or a parsed response, applies the response to the store, then removes cached files that are no
 * longer referenced. Failures are recorded in the shared lastError reference. requestAdAsync
 * instead starts a new thread running a FetchTask.
 */
package app.ad;

import app.ad.error.AdConditionEvaluator;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.CachedAd;
import app.ad.error.ParsedResponse;
import app.ad.error.ErrorInfo;
import app.ad.error.ResponseParser;
import app.ad.error.beacon.ShowRequest;
import app.ad.error.resource.CachedResource;
import app.ad.error.response.AdResponseCallback;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import com.adkit.sdk.core.model.ConfigCommand;
import app.ad.error.data.AdTag;
import app.ad.error.net.HttpClient;
import app.ad.error.net.HttpResponse;
import app.ad.error.parse.ResponseParseException;
import a.b.a.a.result.Clock;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class EventTracker {

    public static final String TAG = EventTracker.class.toString();

    /**
     * Base for beacon requests, where a subclass supplies only the URL; the type is passed to
     * AsyncRequestTask together with 0L and 0.
     */
    private abstract class BeaconTask extends AsyncRequestTask {

        public final Runnable onSuccess;

        public BeaconTask(final RequestType type) {
            super(type, 0L, 0);

            this.onSuccess = null;
        }

        public abstract String buildUrl();

        /**
         * Only a transport success with status exactly 200 counts as done. Any other status, for
         * example 204 or 302, returns false.
         */
        @Override
        public boolean doRequest() throws Exception {
            final HttpResponse resp = getHttpClient(EventTracker.this).fetch(buildUrl());
            if (resp.success && resp.statusCode == 200) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Beacon for a ShowRequest, whose URL is built from the request by the shared AdUrlBuilder.
     */
    private class AdBeaconTask extends BeaconTask {

        public final ShowRequest adBeacon;

        public AdBeaconTask(final ShowRequest adBeacon) {

            super(AsyncRequestTask.RequestType.AdBeaconRequest);

            this.adBeacon = adBeacon;
        }

        @Override
        public String buildUrl() {
            return config.buildBeaconUrl(adBeacon);
        }
    }


    /**
     * Beacon that fetches a URL exactly as given.
     */
    private class VastBeaconTask extends BeaconTask {

        public final String url;

        public VastBeaconTask(String url) {

            super(RequestType.VastBeaconRequest);

            this.url = url;
        }

        @Override
        public String buildUrl() {
            return url;
        }
    }

    /**
     * Refreshes the ad store from the server and then prunes unused cached files.
     */
    private class AdRequestTask extends AsyncRequestTask {

        public AdRequestTask() {
            super(AsyncRequestTask.RequestType.AdRequest);
        }

        @Override
        public boolean doRequest() throws Exception {
            // At most two passes. A pass returns true only if it succeeds and every returned ad
            // was playable. A failed pass, or one that dropped an unavailable ad, goes round
            // again, and after two such passes the task returns false.
            for (int i = 0; i < 2; i++) {
                // Keys are read again on each pass, so a retry sends what the previous pass
                // applied to the store.
                final Collection<AdItem> itemIds = getStore(EventTracker.this).getAllKeys();
                Result httpResp;
                final String url = ((AdUrlBuilder) getConfig(EventTracker.this)).buildAdRequestUrl(itemIds);
                final HttpResponse adReqResp = getHttpClient(EventTracker.this).fetch(url);
                // A transport failure means no connection. 403 is checked before the ranges, so it
                // yields BAD_APP_ID rather than NETWORK_CLIENT_ERROR. For example, 503 gives
                // NETWORK_SERVER_ERROR and 404 gives NETWORK_CLIENT_ERROR.
                if (!adReqResp.success) {
                    httpResp = Result.failure(AdErrorCode.NETWORK_CONNECTION_ERROR);
                } else if (adReqResp.statusCode == 403) {
                    httpResp = Result.failure(AdErrorCode.BAD_APP_ID);
                } else if (500 <= adReqResp.statusCode && adReqResp.statusCode < 500+100) {
                    httpResp = Result.failure(AdErrorCode.NETWORK_SERVER_ERROR);
                } else if (400 <= adReqResp.statusCode && adReqResp.statusCode < 400+100) {
                    httpResp = Result.failure(AdErrorCode.NETWORK_CLIENT_ERROR);
                } else {
                    // Every other status, including 2xx and 3xx, falls through to the body: no
                    // text is a response error, an empty body means no fill, and anything else is
                    // parsed.
                    final String bodyStr = adReqResp.text;
                    if (bodyStr == null) {
                        httpResp = Result.failure(AdErrorCode.NETWORK_RESPONSE_ERROR);
                    } else if (bodyStr.isEmpty()) {
                        httpResp = Result.failure(AdErrorCode.NO_FILL);
                    } else {
                        try {
                            httpResp = Result.success(getParser(EventTracker.this).parse(bodyStr));
                        } catch (JSONException jsonErr) {
                            // Malformed JSON becomes a response error, while the parser's own
                            // exception carries its own error code.
                            httpResp = Result.failure(new ErrorInfo(AdErrorCode.NETWORK_RESPONSE_ERROR, jsonErr));
                        } catch (ResponseParseException e) {
                            httpResp = Result.failure(new ErrorInfo(e.errorCode, e));
                        }
                    }
                }

                final Result result;
                if (!httpResp.succeeded) {
                    result = Result.failure(httpResp.error);
                } else {
                    // update the cache
                    final Map<AdItem, Long> timestampMap = new HashMap<AdItem, Long>();
                    final List<AdItem> deleteList = new ArrayList<AdItem>();
                    final Map<String, List<AdTag>> updateInfoMap = new HashMap<String, List<AdTag>>();
                    final List<Ad> ads = new ArrayList<Ad>();
                    final ParsedResponse resp = (ParsedResponse) httpResp.value;
                    // Commands are split into next-playable timestamps and deletions, both keyed
                    // by item. Other command types are ignored, and a later timestamp for the same
                    // item replaces an earlier one.
                    if (resp.commands != null) {
                        for (final ConfigCommand cmd: resp.commands) {
                            if (cmd.type == ConfigCommand.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                                timestampMap.put(cmd.item, cmd.value);
                            } else if (cmd.type == ConfigCommand.Type.DELETE) {
                                deleteList.add(cmd.item);
                            }
                        }
                    }
                    // Slot entries are copied as they are; with a null map the update gets an
                    // empty one.
                    if (resp.slotEntries != null) {
                        for (final Map.Entry<String, List<AdTag>> entry: resp.slotEntries.entrySet()) {
                            updateInfoMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    // One timestamp is taken before the loop, so every ad is judged at the same
                    // instant. Any rejected ad marks the pass for a retry, but the playable ads
                    // are still stored.
                    final long currentTime = getResultFactory(EventTracker.this).now();
                    boolean noPlayableItem = false;
                    if (resp.ads != null) {
                        for (final Ad ad: resp.ads) {
                            if (getClock(EventTracker.this).isAdAvailable(ad, currentTime)) {
                                ads.add(ad);
                            } else {
                                noPlayableItem = true;
                            }
                        }
                    }
                    // Deletions, timestamps, slot entries and media config are applied even when
                    // no ad passed the filter; a failed update becomes this pass's error.
                    final Result updateResult = getStore(EventTracker.this).applyUpdate(
                            ads, deleteList, timestampMap, updateInfoMap, resp.mediaConfig);
                    if (!updateResult.succeeded) {
                        result = Result.failure(updateResult.error);
                    } else {

                        // retain only cached files which are in use
                        if (isEnabled(EventTracker.this)) {
                            final StaleEntryRemover remover = getCache(EventTracker.this);
                            final Collection cachedKeys = remover.keyProvider.keys();
                            final Collection cachedResources = remover.cache.collectTrackedEvents();
                            final Set usedKeys = new HashSet<>();
                            for (final CachedResource resource : (Collection<CachedResource>) cachedResources) {
                                usedKeys.add(resource.fileName);
                            }
                            final Set staleKeys = new HashSet<>();
                            for (final String key : (Collection<String>) cachedKeys) {
                                if (!usedKeys.contains(key)) {
                                    staleKeys.add(key);
                                }
                            }
                            // Each stale key is removed from the key provider, then from the
                            // store, and the loop continues while store removals succeed. When the
                            // keys run out, or at the first failed removal, enabled is cleared.
                            // For example, with three stale keys and a failure on the second, the
                            // third key stays and enabled becomes false.
                            final Iterator iterator = staleKeys.iterator();
                            while (true) {
                                if (iterator.hasNext()) {
                                    final String key = (String) iterator.next();
                                    remover.keyProvider.remove(key);
                                    if (remover.store.removeWithPair(key).succeeded) {
                                        continue;
                                    }
                                } else {
                                    VoidResult.succeed();
                                }
                                setEnabled(EventTracker.this, false);
                                break;
                            }
                        } else {

                            getCache(EventTracker.this).removeUnlisted(getStore(EventTracker.this).getItemIds());
                        }

                        // The success value records whether any ad was unplayable; the check below
                        // turns true into another pass.
                        result = Result.success(noPlayableItem);
                    }
                }

                if (result.succeeded) {
                    if (!((Boolean) result.value)) {
                        return true;
                    }  // otherwise retry
                } else {
                    // Only the error code is kept, and each failed pass overwrites the one before.
                    getLastError(EventTracker.this).set(result.error.errorCode);
                }
            }
            return false;
        }
    }

    /**
     * Builds both the ad request URLs and the ad beacon URLs.
     */
    public final AdUrlBuilder config;

    // true until the first cleanup of cached files that are no longer in use
    public boolean enabled = true;

    public final ResponseParser parser;

    public final RequestFactory store;

    public final AdConditionEvaluator clock;

    public final HttpClient httpClient;

    public final TaskQueue taskQueue;

    public final TaskQueue backgroundQueue;

    /**
     * Supplied by the creator, so failures recorded here can be read outside this class.
     */
    public final AtomicReference<AdErrorCode> lastError;

    public final StaleEntryRemover cache;

    /**
     * Supplies the current time used to decide whether an ad is available.
     */
    public final Clock resultFactory;

    public EventTracker(final AdUrlBuilder config,
                 final ResponseParser parser,
                 final RequestFactory store,
                 final AdConditionEvaluator clock,
                 final HttpClient httpClient,
                 final TaskQueue taskQueue,
                 final TaskQueue backgroundQueue,
                 final StaleEntryRemover cache,
                 final AtomicReference<AdErrorCode> lastErrKey,
                 final Clock resultFactory) {
        this.config = config;
        this.parser = parser;
        this.store = store;
        this.clock = clock;
        this.httpClient = httpClient;
        this.taskQueue = taskQueue;
        this.backgroundQueue = backgroundQueue;
        this.cache = cache;
        this.lastError = lastErrKey;
        this.resultFactory = resultFactory;
    }

    /**
     * Static accessors through which the inner task classes reach these fields via an explicit
     * instance.
     */
    public static AdUrlBuilder getConfig(EventTracker tracker) {
        return tracker.config;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setEnabled(EventTracker tracker, boolean enabled) {
        tracker.enabled = enabled;
        return enabled;
    }

    public static HttpClient getHttpClient(EventTracker tracker) {
        return tracker.httpClient;
    }

    public static ResponseParser getParser(EventTracker tracker) {
        return tracker.parser;
    }

    public static RequestFactory getStore(EventTracker tracker) {
        return tracker.store;
    }

    public static Clock getResultFactory(EventTracker tracker) {
        return tracker.resultFactory;
    }

    public static AdConditionEvaluator getClock(EventTracker tracker) {
        return tracker.clock;
    }

    public static boolean isEnabled(EventTracker tracker) {
        return tracker.enabled;
    }

    public static StaleEntryRemover getCache(EventTracker tracker) {
        return tracker.cache;
    }

    public static AtomicReference getLastError(EventTracker tracker) {
        return tracker.lastError;
    }

    /**
     * Each call gets its own new thread rather than a queue slot, so it is not ordered with the
     * queued tasks.
     */
    public void requestAdAsync(AdRequest req, List<CachedAd> unfinished, AdResponseCallback cb) {
        new Thread(new FetchTask(this, req, unfinished, cb)).start();
    }

    /**
     * Appends a store refresh behind the tasks already on taskQueue and wakes its workers.
     */
    public void flushQueue() {
        ((TaskExecutor) taskQueue).tasks.addLast(new AdRequestTask());
        ((TaskExecutor) taskQueue).notifyWorkers();
    }

    /**
     * The error beacon task gets the request, error, ad context, auto flag and played milliseconds
     * as given.
     */
    public void enqueueErrorBeacon(AdRequest req, ErrorInfo err, AdContent context, Boolean isAuto, int playedMs) {
        ((TaskExecutor) taskQueue).tasks.addLast(new ErrorBeaconTask(this, AsyncRequestTask.RequestType.ErrorBeaconRequest, req, err, context, isAuto, playedMs));
        ((TaskExecutor) taskQueue).notifyWorkers();
    }

    public void enqueueAdBeacon(ShowRequest req) {
        ((TaskExecutor) taskQueue).tasks.addLast(new AdBeaconTask(req));
        ((TaskExecutor) taskQueue).notifyWorkers();
    }

    /**
     * VAST beacons go to backgroundQueue, which is separate from the taskQueue used by the other
     * enqueue methods.
     */
    public void enqueueVastBeacon(String url) {
        ((TaskExecutor) backgroundQueue).tasks.addLast(new VastBeaconTask(url));
        ((TaskExecutor) backgroundQueue).notifyWorkers();
    }
}
