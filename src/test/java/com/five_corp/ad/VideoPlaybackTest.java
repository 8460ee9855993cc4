/*
 * Plays MP4 bytes built by movie(), moov(), track() and box() through MoviePlayerImpl. setUp
 * registers decoders for video/avc and audio/mp4a-latm that copy each input buffer to the output
 * and record its bytes, and starts a "player" thread that runs the player and an "io" thread for
 * disk reads. newPlayer() writes the bytes to a temporary folder, wraps them in an ad, and returns
 * a player whose callbacks append to events and set error. waitFor() advances the main looper's
 * clock until a condition holds, after which the tests compare events and the recorded inputs. The
 * last tests go through the whole SDK instead: serveAndCache() serves and caches a movie ad, and
 * showAndPlay() shows it and waits for its view-through.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import a.b.a.a.file.FileStore;
import app.ad.Logger;
import app.ad.MoviePlayerImpl;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.model.AdResource;
import app.ad.error.model.PlayerType;
import app.ad.error.resource.CachedResource;
import app.ad.error.ui.PlayerHelper;
import app.video.texture.VideoTextureHost;
import media.codec.wrapper.SyncCodecWrapper;

/**
 * A movie ad's MP4 file played by the SDK's own player: parsed, queued, decoded by Robolectric's
 * pass-through codecs and paced by the player's clock. The test writes a tiny MP4 (one H.264 and
 * one AAC track of five 200 ms samples each, moov before mdat).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {

    /** Bytes each codec received, one entry per input buffer, "|" when a codec was configured. */
    final List<String> videoInputs = Collections.synchronizedList(new ArrayList<>());
    /**
     * The same record for the audio decoder.
     */
    final List<String> audioInputs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Player callback names in the order they arrive.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The codec wrapper classes that queued the codecs' input buffers. */
    final Set<String> feeders = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set by onMoviePlayerError; the waits also end on it so a failure does not run out the full
     * wait.
     */
    ErrorInfo error;
    /**
     * The looper the player runs on.
     */
    HandlerThread worker;
    /**
     * The looper for disk reads; holdingReads() wraps it to hold reads back.
     */
    HandlerThread io;

    @Before
    public void setUp() {
        // Input and output buffers of 8192 bytes each, large enough for a video sample with 3000
        // bytes of padding.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, recorder(videoInputs)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, recorder(audioInputs)));
        worker = new HandlerThread("player");
        worker.start();
        io = new HandlerThread("io");
        io.start();
    }

    @After
    public void tearDown() {
        // Registered decoders are cleared so those of one test do not reach the next.
        ShadowMediaCodec.clearCodecs();
        worker.quit();
        io.quit();
    }

    /**
     * Builds a decoder that records its inputs into the given list and copies them to its output.
     */
    ShadowMediaCodec.CodecConfig.Codec recorder(List<String> inputs) {
        return new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Takes every remaining byte of the input buffer.
                byte[] bytes = new byte[in.remaining()];
                in.get(bytes);
                inputs.add(Arrays.toString(bytes));
                // The first stack frame from the media.codec.wrapper package names the wrapper
                // that queued this input.
                Arrays.stream(new Throwable().getStackTrace()).map(StackTraceElement::getClassName)
                        .filter(c -> c.startsWith("media.codec.wrapper.")).findFirst().ifPresent(feeders::add);
                // The output gets the input bytes unchanged.
                out.put(bytes);
            }

            @Override
            public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                                     android.media.MediaCrypto crypto, int flags) {
                // Marks each configure, so the assertions can take only the inputs after the last
                // one.
                inputs.add("|");
            }
        };
    }

    @Test
    public void playsTheMovieToItsEnd() throws Exception {
        playToTheEnd();
    }

    @Test
    public void belowApi21TheCodecsArePolledThroughTheSyncWrapper() throws Exception {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Reports API level 20 through reflection; the finally block puts the real level back so
        // later tests are not affected.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 20);
        try {
            playToTheEnd();
            // Exactly one wrapper class fed the codecs, and it was SyncCodecWrapper.
            assertEquals(Collections.singleton(SyncCodecWrapper.class.getName()), feeders);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    void playToTheEnd() throws Exception {
        // Five samples of each kind, with no padding and intact offsets.
        MoviePlayerImpl player = newPlayer(movie(false, 0), new android.os.Handler(io.getLooper()));
        player.prepare();
        waitFor(() -> events.contains("complete") || error != null);

        assertEquals(null, error);
        assertEquals(Arrays.asList("prepare", "complete"), events);
        // The last configured codec of each kind got every sample once, in file order; the video
        // ones in Annex-B form.
        List<String> video = videoInputs.subList(videoInputs.lastIndexOf("|") + 1, videoInputs.size());
        List<String> expectedVideo = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Video sample i is stored as a 4-byte length of 4 followed by 0x65, i, 1, 2; the
            // decoder must get 0, 0, 0, 1 in place of the length.
            expectedVideo.add(Arrays.toString(new byte[]{0, 0, 0, 1, 0x65, (byte) i, 1, 2}));
        }
        assertEquals(expectedVideo, video);
        List<String> audio = audioInputs.subList(audioInputs.lastIndexOf("|") + 1, audioInputs.size());
        List<String> expectedAudio = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Audio samples reach the decoder as stored.
            expectedAudio.add(Arrays.toString(new byte[]{0x21, (byte) i, 3}));
        }
        assertEquals(expectedAudio, audio);
        // Five 200 ms samples make 1000 ms; a position past 500 shows the clock moved well into
        // the movie.
        assertTrue(player.getPosition() > 500);
    }

    @Test
    public void emptyCodecOutputsGiveTheirBuffersBack() throws Exception {
        // Each codec has 10 buffers; both give empty outputs for their first 10 samples.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            // One counter per decoder, held in an array so the lambda can change it.
            int[] seen = {0};
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                // The first 10 calls leave the output empty; from the 11th the input is copied.
                if (seen[0]++ >= 10) {
                    out.put(in);
                }
            }));
        }
        // Twelve samples outnumber the 10 buffers, so playback completes only if the buffers of
        // empty outputs are returned.
        newPlayer(movie(false, 0, 12), new android.os.Handler(io.getLooper())).prepare();
        waitFor(() -> events.contains("complete") || error != null);
        assertEquals(Arrays.asList("prepare", "complete"), events);
    }

    /** Holds back the disk reads after the first (moov and samples 0 and 1) while holding[0] is set. */
    android.os.Handler holdingReads(List<Runnable> held, boolean[] holding) {
        // Counts the ReadTask messages seen while holding.
        int[] reads = {0};
        return new android.os.Handler(io.getLooper()) {
            @Override
            public boolean sendMessageAtTime(android.os.Message message, long uptimeMillis) {
                // The first read goes through, since reads[0]++ > 0 is false for it; later reads
                // are kept in held and reported as sent.
                if (message.getCallback() instanceof a.b.a.a.file.ReadTask && holding[0] && reads[0]++ > 0) {
                    held.add(message.getCallback());
                    return true;
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
    }

    @Test
    public void aStallWhileTheFileIsReadEndsInRecovery() throws Exception {
        // Disk reads are held back until the player has stalled.
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        boolean[] holding = {true};
        android.os.Handler ioHandler = holdingReads(held, holding);
        // 3000 bytes of padding put samples 2 to 4 beyond the first read.
        MoviePlayerImpl player = newPlayer(movie(false, 3000), ioHandler);
        player.prepare();
        waitFor(() -> events.contains("stall") || error != null);
        // Prepare came, then the stall, with no recover yet.
        assertEquals(Arrays.asList("prepare", "stall"), events);

        recoverAndComplete(held, holding, ioHandler);
    }

    @Test
    public void aStallLastsUntilTheAdsPrefillWindowIsRead() throws Exception {
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        boolean[] holding = {true};
        android.os.Handler ioHandler = holdingReads(held, holding);
        // This test's player gets a one-entry TimeoutSpec as the ad's prefill window.
        timeout = new app.ad.core.config.TimeoutSpec(1);
        // Ten samples make a 2 s movie, so the released read stops well short of the end.
        MoviePlayerImpl player = newPlayer(movie(false, 3000, 10), ioHandler);
        player.prepare();
        waitFor(() -> events.contains("stall") || error != null);

        // The next read brings samples 2 to 4, less than the second the ad asks for past the
        // position (200 ms): once the player has taken them in, it is still stalled.
        new android.os.Handler(io.getLooper()).post(held.remove(0));
        // 400000 µs is the start of sample 2 (i × 200 ms), so the released read has been queued.
        waitFor(() -> player.videoQueue.lastSampleTimeUs >= 400000 || error != null);
        // A task posted to the worker thread and awaited runs only after all the work queued there
        // before it.
        java.util.concurrent.CountDownLatch taken = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(worker.getLooper()).post(taken::countDown);
        taken.await();
        // Runs any callbacks the player posted to the main thread before events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("prepare", "stall"), events);

        recoverAndComplete(held, holding, ioHandler);
    }

    /** Lets the held reads through; the stalled player recovers and plays to the end. */
    private void recoverAndComplete(List<Runnable> held, boolean[] holding, android.os.Handler ioHandler) throws Exception {
        // Cleared first so the reposted reads pass through ioHandler.
        holding[0] = false;
        // Held reads are reposted in the order they were kept.
        for (Runnable read : held) {
            ioHandler.post(read);
        }
        waitFor(() -> events.contains("complete") || error != null);
        // The player stalled, recovered once the data arrived, and completed.
        assertEquals(Arrays.asList("prepare", "stall", "recover", "complete"), events);
    }

    @Test
    public void aDamagedChunkOffsetEndsInThePlayerError() throws Exception {
        // Video sample 1's chunk offset is -1.
        MoviePlayerImpl player = newPlayer(movie(true, 0), new android.os.Handler(io.getLooper()));
        player.prepare();
        waitFor(() -> error != null);

        assertEquals(AdErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_BACKWARD, error.errorCode);
        // Only the error callback ran; prepare never came.
        assertEquals(Collections.singletonList("error"), events);
        // The error is one to retry: the cached file is dropped, to be downloaded again.
        assertEquals(AdErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_BACKWARD, player.dataSource.errorCode);
        // The cached file is gone.
        assertTrue(!new File(player.dataSource.getLocalPath()).exists());
    }

    @Test
    public void aShortMovieHeaderEndsInTheParseError() throws Exception {
        // A moov whose mvhd holds a single int, too short for a movie header.
        byte[] mp4 = concat(box("ftyp", "isom".getBytes(), ints(0x200)), box("moov", box("mvhd", ints(0))));
        newPlayer(mp4, new android.os.Handler(io.getLooper())).prepare();
        waitFor(() -> error != null);

        // The short header gives the parse error, with no prepare callback.
        assertEquals(AdErrorCode.MOVIE_FILE_PARSE_ERROR, error.errorCode);
        assertEquals(Collections.singletonList("error"), events);
    }

    @Test
    public void aMovieAdFromTheAdServerPlaysToItsEnd() throws Exception {
        // The partial cache player: 300 bytes are cached ahead, the rest is downloaded in 300-byte
        // parts while it plays.
        byte[] mp4 = movie(false, 0);
        // "pt":1 and "mb":300 go into the ad and "mbb":300 into the media config; the file waited
        // for is the partial "mp4" one.
        File movieFile = serveAndCache(mp4, "\"pt\":1,\"mb\":300,", "\"rmcl\":false,\"mbb\":300", "mp4");
        // Waits until the first 300 bytes are cached.
        com.obrinia.android.FeedSites.idleUntil(() -> movieFile.length() >= 300);
        // The file is not complete yet: it is shorter than the movie and has no .success marker.
        assertTrue(movieFile.length() < mp4.length && !new File(movieFile.getPath() + ".success").exists());

        // The listener heard load, start and view-through, in that order.
        assertEquals("[load, start, viewThrough]", showAndPlay().toString());
        // Playing downloaded the rest of the file.
        assertEquals(mp4.length, movieFile.length());
        // Both the ad's /vt URL and the SDK's bt=4 beacon must have been sent before the lists are
        // checked.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.url.endsWith("/vt"))
                && server.requests().stream().anyMatch(r -> r.url.contains("&bt=4&item=71-1&")));
        List<String> urls = new ArrayList<>();
        for (standin.StandInServer.Request r : server.requests()) {
            urls.add(r.url);
        }
        List<String> tracked = new ArrayList<>(urls);
        // Beacons go out on several threads, so their order is not kept.
        Collections.sort(tracked);
        // Keeps the four tracking URLs; since duplicates would also stay, the equality checks that
        // each went out exactly once.
        tracked.retainAll(Arrays.asList("https://ad-server.example/q1", "https://ad-server.example/q2",
                "https://ad-server.example/q3", "https://ad-server.example/vt"));
        assertEquals(Arrays.asList("https://ad-server.example/q1", "https://ad-server.example/q2",
                "https://ad-server.example/q3", "https://ad-server.example/vt"), tracked);
        // The SDK's own view-through beacon (bt 4) went out too.
        assertTrue(urls.stream().anyMatch(u -> u.startsWith("https://ad-server.example/v1/beacon?") && u.contains("&bt=4&item=71-1&")));
    }

    @Test
    public void aFullyCachedMovieAdPlaysThroughMediaPlayer() throws Exception {
        // "pt":0, and the file waited for is the .success marker, so the movie is fully cached
        // first.
        File movieFile = serveAndCache(movie(false, 0), "\"pt\":0,", "\"rmcl\":false", "mp4.success");
        // The host's MediaPlayer plays any file it is told the length of.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(movieFile.getPath().replace(".success", "")),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));

        assertEquals("[load, start, viewThrough]", showAndPlay().toString());
    }

    @Test
    public void aMediaPlayerErrorWhilePlayingIsRetriedOnANewPlayer() throws Exception {
        File movieFile = serveAndCache(movie(false, 0), "\"pt\":0,", "\"rmcl\":false", "mp4.success");
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0);
        // Half way the player fails once with the error that is retried.
        boolean[] failed = {false};
        // Fires 500 ms into the movie.
        info.scheduleEventAtOffset(500, (mp, shadow) -> {
            // The flag lets the error fire on the first player only.
            if (!failed[0]) {
                failed[0] = true;
                // Raises the player's error listener with what -38 and extra 0.
                shadow.invokeErrorListener(-38, 0);
            }
        });
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(movieFile.getPath().replace(".success", "")), info);

        // The ad still plays through on the new player.
        assertEquals("[load, start, viewThrough]", showAndPlay().toString());
        // The failure did happen, so the completion came after the retry.
        assertTrue(failed[0]);
    }

    /**
     * Set by serveAndCache and used by showAndPlay.
     */
    android.app.Activity activity;

    /**
     * Serves a 1 s movie ad (with play-time beacons at each quarter and a view-through tracking
     * URL; adKeys and the media config's mcfgKeys added), starts the SDK and loads once so that
     * the ad and its files get cached. Returns the cache file whose name ends with fileEnd.
     */
    File serveAndCache(byte[] mp4, String adKeys, String mcfgKeys, String fileEnd) throws Exception {
        String quarters = "";
        for (int q = 1; q <= 3; q++) {
            quarters += (q > 1 ? "," : "") + "{\"tr\":{\"id\":" + (10 + q) + ",\"c\":0,\"ms\":" + (250 * q)
                    + "},\"u\":[\"https://ad-server.example/q" + q + "\"]}";
        }
        // The 15000 duration is replaced by 1000, followed by adKeys, the play-time entries and a
        // trk entry for /vt.
        String ad = AdSites.movieAd(71, "slot-1", FiveAdFormat.CUSTOM_LAYOUT).replace("\"dur\":15000", "\"dur\":1000,"
                + adKeys + "\"tb\":[" + quarters + "],\"trk\":[{\"e\":9,\"u\":\"https://ad-server.example/vt\"}]");
        // mcfgKeys replaces the config's "rmcl":false, so each caller includes that key again.
        server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig("slot-1", FiveAdFormat.CUSTOM_LAYOUT)
                        .replace("\"rmcl\":false", mcfgKeys), ad),
                AdSites.BEACON, "", AdSites.HOST + "/res/71.png", AdSites.png(), AdSites.HOST + "/res/71.mp4", mp4,
                AdSites.HOST + "/q1", "", AdSites.HOST + "/q2", "", AdSites.HOST + "/q3", "", AdSites.HOST + "/vt", "");
        activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The host leaves the window's visibility GONE: it is shown here, as the window manager would.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AdSites.startSdk(activity);
        // This first load caches the ad and its files.
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        File cache = new File(activity.getFilesDir(), "com.example_vendor");
        File file = new File(cache, "res-6.https___ad_server_example_res_71_mp4." + fileEnd);
        // Waits for the movie file with the given ending and for the image's marker.
        com.obrinia.android.FeedSites.idleUntil(() -> file.exists()
                && new File(cache, "res-6.https___ad_server_example_res_71_png.png.success").exists());
        return file;
    }

    /** Loads the ad again, shows it in the activity and plays it: the listener's callbacks. */
    AdSites.Events showAndPlay() throws Exception {
        FiveAdCustomLayout view = new FiveAdCustomLayout(activity, "slot-1", 640);
        AdSites.Events adEvents = AdSites.load(view, new AdSites.Events());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The ad's TextureView is found in its view tree.
        android.view.TextureView texture = find(view, android.view.TextureView.class);
        // Robolectric gives the TextureView no surface, so its listener is called here with a
        // 640×360 one.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // Waits for the listener's view-through callback.
        waitFor(() -> adEvents.has("viewThrough"));
        return adEvents;
    }

    standin.StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match, or null if there is none.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The ad's prefill window; null for the default. */
    app.ad.core.config.TimeoutSpec timeout;

    MoviePlayerImpl newPlayer(byte[] mp4, android.os.Handler ioHandler) throws Exception {
        // A new temporary folder for each player.
        File dir = Files.createTempDirectory("movie").toFile();
        Files.write(new File(dir, "movie.mp4").toPath(), mp4);
        Logger logger = new Logger();
        // The resource reads the file through ioHandler, which is where holdingReads() can hold
        // reads back.
        CachedResource resource = new CachedResource("movie.mp4", new FileStore(dir, logger), ioHandler, true);
        AdResource adResource = new AdResource("https://ad-server.example/movie.mp4", "movie.mp4", false, "movie.mp4");
        // A 1000 ms ad for the partial cache player, carrying the test's timeout.
        Ad ad = new Ad(new AdItem(1, 2), "", CreativeType.MOVIE, adResource, Collections.singletonList(adResource),
                null, 1000, PlayerType.PARTIAL_CACHE_PLAYER, null, timeout, 0.5, 0L, null, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), null, null, Collections.emptyList(), null,
                null, null, null, null);
        AdContent content = new AdContent(ad, null);
        VideoTextureHost host = new VideoTextureHost(RuntimeEnvironment.getApplication(), logger);
        // Each callback appends its name to events; the error callback also keeps the ErrorInfo.
        MoviePlayer.MoviePlayerCallbacks callbacks = new MoviePlayer.MoviePlayerCallbacks() {
            @Override
            public void onMoviePlayerPrepare(MoviePlayer p) {
                events.add("prepare");
                // As VideoAdView does: sound on, then start.
                p.setAudible(true);
                p.start();
            }

            @Override
            public void onMoviePlayerRecoverable(MoviePlayer p) {
                events.add("recover");
            }

            @Override
            public void willMoviePlayerRelease() {
                events.add("release");
            }

            @Override
            public void onMoviePlayerStall(MoviePlayer p) {
                events.add("stall");
            }

            @Override
            public void onMoviePlayerPause(MoviePlayer p) {
                events.add("pause");
            }

            @Override
            public void onMoviePlayerComplete(MoviePlayer p) {
                events.add("complete");
            }

            @Override
            public void onMoviePlayerError(MoviePlayer p, ErrorInfo e) {
                events.add("error");
                error = e;
            }
        };
        PlayerHelper helper = new PlayerHelper(RuntimeEnvironment.getApplication(), null, callbacks,
                new app.ad.view.AdLayout(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout.LayoutParams(0, 0)), null,
                adResource, host);
        // A started SDK supplies the movie cache manager and the state observer the player needs.
        app.ad.AdInitializer sdk = AdSites.startSdk(RuntimeEnvironment.getApplication()).adInitializer;
        // The player runs on the worker thread's looper.
        MoviePlayerImpl player = new MoviePlayerImpl(callbacks, resource, content, sdk.movieCacheManager,
                sdk.stateObserver, helper, host,
                worker.getLooper());
        // The host has no hardware rendering, so the texture view's surface callback is driven here.
        host.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        return player;
    }

    /** Runs the main looper and the clock until the condition holds (at most 10 s of play time). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms of looper time, 10 s in all; the 5 ms sleep lets the
        // player and io threads run. Running out of rounds does not fail the test; the assertions
        // after the wait do.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // A last idle runs whatever became due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- a tiny MP4: ftyp, moov, mdat with the samples interleaved video, audio, video, ...

    /** videoPadding bytes are added to each video sample (3000 puts samples 2 to 4 past the first 8 KB read). */
    static byte[] movie(boolean damagedOffset, int videoPadding) throws Exception {
        return movie(damagedOffset, videoPadding, 5);
    }

    static byte[] movie(boolean damagedOffset, int videoPadding, int count) throws Exception {
        byte[][] videoSamples = new byte[count][];
        byte[][] audioSamples = new byte[count][];
        for (int i = 0; i < count; i++) {
            // A video sample is a 4-byte big-endian length of 4 + videoPadding, then the bytes
            // 0x65, i, 1, 2, then videoPadding zeros; with no padding, sample 2 is 0, 0, 0, 4,
            // 0x65, 2, 1, 2.
            videoSamples[i] = concat(ints(4 + videoPadding), new byte[]{0x65, (byte) i, 1, 2}, new byte[videoPadding]);
            // Audio sample i is 0x21, i, 3.
            audioSamples[i] = new byte[]{0x21, (byte) i, 3};
        }
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isomavc1".getBytes());
        // Two passes: the chunk offsets depend on the moov size, which does not depend on them.
        int[] videoOffsets = new int[count];
        int[] audioOffsets = new int[count];
        // This first moov, with all offsets 0, is built only for its size.
        byte[] moov = moov(videoSamples, audioSamples, videoOffsets, audioOffsets);
        // Samples start after ftyp, moov and the mdat box's 8-byte header.
        int offset = ftyp.length + moov.length + 8;
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        // Samples are written interleaved, video then audio for each index, and each offset is
        // taken before its write.
        for (int i = 0; i < count; i++) {
            videoOffsets[i] = offset + mdat.size();
            mdat.write(videoSamples[i]);
            audioOffsets[i] = offset + mdat.size();
            mdat.write(audioSamples[i]);
        }
        if (damagedOffset) {
            // -1 points video sample 1 before the start of the file.
            videoOffsets[1] = -1;
        }
        // The rebuilt moov has the same size, since the offsets are fixed 4-byte ints.
        moov = moov(videoSamples, audioSamples, videoOffsets, audioOffsets);
        return concat(ftyp, moov, box("mdat", mdat.toByteArray()));
    }

    static byte[] moov(byte[][] video, byte[][] audio, int[] videoOffsets, int[] audioOffsets) throws Exception {
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 1000));
        byte[] avcC = box("avcC", new byte[]{1, 66, 0, 30, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 66, 0, 30, 1, 0, 2, 0x68, (byte) 0xCE});
        byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{1, 64, 0, (byte) 180},
                new byte[50], avcC);
        byte[] esds = box("esds", ints(0), new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                5, 2, 0x12, 0x10, 6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16, 0, 0, 0, 0},
                ints(44100 << 16), esds);
        // Only the video track gets an stss box, listing sample 1 as its one sync sample; the
        // audio track gets none.
        return box("moov", mvhd,
                track("vide", avc1, video, videoOffsets, box("stss", ints(0, 1, 1))),
                track("soun", mp4a, audio, audioOffsets, new byte[0]));
    }

    static byte[] track(String handler, byte[] sampleEntry, byte[][] samples, int[] offsets, byte[] stss) throws Exception {
        int[] sizes = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            sizes[i] = samples[i].length;
        }
        // stts gives each sample 200 units, which mdhd's timescale of 1000 makes 200 ms. stsc puts
        // one sample in each chunk, so each stco offset points at one sample, and stsz with size 0
        // lists every sample's size.
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), sampleEntry),
                box("stts", ints(0, 1, samples.length, 200)),
                box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(0, 0, samples.length), ints(sizes)),
                box("stco", ints(0, offsets.length), ints(offsets)),
                stss);
        // The hdlr box names the track's kind, "vide" or "soun".
        return box("trak", box("mdia",
                box("mdhd", ints(0, 0, 0, 1000, 1000, 0)),
                box("hdlr", ints(0, 0), handler.getBytes(), new byte[13]),
                box("minf", stbl)));
    }

    static byte[] box(String type, byte[]... parts) throws Exception {
        byte[] payload = concat(parts);
        // The size field counts the 8-byte header too: a 3-byte payload gives size 11.
        return concat(ints(payload.length + 8), type.getBytes(), payload);
    }

    static byte[] ints(int... values) {
        // ByteBuffer writes big-endian by default, as MP4 boxes need.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
