package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import app.session5.ServiceContainer;
import app.session5.SessionInfoProvider;
import app.session5.SessionManager2;
import app.session5.VerificationEnvironment;
import app.session5.VerificationType;
import backend.BackendStandIn;

import com.uxcam.UXCam;
import com.uxcam.UXCamContentProvider;
import com.uxcam.datamodel.UXConfig;
import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenshot.model.UXCamOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * A host app records one session: the library's providers start as at launch, the facade starts a session
 * with an app key the backend stand-in (on 127.0.0.1) knows, the user taps through two screens (one with a
 * password field), the app goes to the background and the session's files are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SessionRecording {
    private static final String APP_KEY = "example-app-key";

    /** The first screen: a title, a user name, a password field and a button that opens the second screen. */
    public static class LoginActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Sign in");
            EditText user = new EditText(this);
            user.setText("alice");
            EditText password = new EditText(this);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setText("secret");
            password.setId(View.generateViewId());
            Button signIn = new Button(this);
            signIn.setText("Sign in");
            signIn.setOnClickListener(v -> System.out.println("  host: sign-in button clicked"));
            layout.addView(title);
            layout.addView(user);
            layout.addView(password);
            layout.addView(signIn);
            setContentView(layout);
        }
    }

    /** The second screen. */
    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Welcome");
            setContentView(text);
        }
    }

    @Test
    public void run() throws Exception {
        File uploads = Files.createTempDirectory("backend-uploads").toFile();
        BackendStandIn backend = new BackendStandIn(Collections.singleton(APP_KEY), uploads).start();
        System.out.println("== backend stand-in at " + backend.baseUrl());
        SessionInfoProvider.setEnvironment(new VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl(),
                Collections.emptyMap()));

        Verbose.configure(true, true);
        uploadsBeforeLaunch();
        System.out.println("== launch: the manifest's providers start");
        step("UXCamContentProvider", () -> Robolectric.setupContentProvider(UXCamContentProvider.class));
        step("androidx.startup InitializationProvider", () -> Robolectric.setupContentProvider(InitializationProvider.class));

        System.out.println("== the first activity (sign-in screen with a password field)");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class);
        step("create/start/resume", () -> login.setup());
        idle();

        preSessionTag();
        System.out.println("== UXCam.startWithConfiguration(UXConfig(\"" + APP_KEY + "\", verbose log and debug mode on, "
                + "an overlay occlusion on the screen \"Checkout\"))");
        step("start", () -> UXCam.startWithConfiguration(config()));
        waitFor(() -> backend.verifyCount() > 0, 5000, "the verification request");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("[SESSION_CONFIG_APPLY]")), 5000, "the manual config applied");
        System.out.println("  SDK log after the config applied: verbose " + Verbose.verboseEnabled + ", debug " + Verbose.debugEnabled);
        waitFor(() -> {
            app.session5.ScreenVideoController video = app.session5.RecordingUtils.screenVideoController().getResult().get();
            return lifecycleState() instanceof app.session5.ActiveState && video != null && video.isEncoding();
        }, 5000, "the session to be recording (its video encoding)");
        printState();
        sessionData();

        System.out.println("== the user taps (through the activity's window)");
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) login.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 1; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + Math.max(1, view.getWidth()) / 2f;
            float y = at[1] + Math.max(1, view.getHeight()) / 2f;
            int index = i;
            step("tap on " + view.getClass().getSimpleName() + " at (" + x + ", " + y + ")", () -> tap(login.get(), x, y));
            idle();
        }
        step("click the sign-in button", () -> layout.getChildAt(3).performClick());
        SystemClock.sleep(300);

        System.out.println("== screen change: the second activity");
        step("sign-in screen paused", () -> login.pause());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
        step("home screen create/start/resume", () -> home.setup());
        step("sign-in screen stopped", () -> login.stop());
        idle();
        SystemClock.sleep(500);
        step("tap on the home screen", () -> tap(home.get(), 20, 20));
        idle();
        printState();

        screenNames(home);
        gestures();
        step("shop screen paused/stopped", () -> shop.pause().stop());
        stopAndCancel(home, backend);

        uploads(backend, uploads);
        System.out.println("== the upload runs");
        waitFor(() -> backend.received().stream().anyMatch(line -> line.startsWith("upload")), 15000, "an upload");
        SystemClock.sleep(2000);
        idle();

        System.out.println("== what the backend received");
        System.out.println("  verify requests: " + backend.verifyCount());
        System.out.println("  cancel requests: " + backend.cancelled().size());
        for (String line : backend.received()) {
            System.out.println("  " + line);
        }
        System.out.println("  files stored:");
        printFiles(uploads);
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        System.out.println("== files left on the device under " + root);
        printFiles(root);
        backend.stop();
        verificationReplies();
    }

    /**
     * What the verification reply decides, with the backend above gone: the offline quota (the cached
     * verification stands in; a reply without a limit allows 5), a reply with recording off, the offline sessions
     * uploaded once a backend answers again.
     */
    private static void verificationReplies() throws Exception {
        System.out.println("== verification replies: the backend is down, the cached verification stands in");
        step("UXCam.m() (the cancelled session's SDK stopped: each session here is started through the facade)", UXCam::m);
        SystemClock.sleep(500);
        android.content.SharedPreferences counter = RuntimeEnvironment.getApplication().getSharedPreferences("session_key_value_cache", 0);
        java.util.List<File> offline = new java.util.ArrayList<>();
        offline.add(shortSession("offline session (offline count " + counter.getInt("current_offline_session_count", 0) + ")"));
        counter.edit().putInt("current_offline_session_count", 5).commit();
        offline.add(shortSession("offline session with the offline count at 5 (the quota)"));

        BackendStandIn back = new BackendStandIn(Collections.singleton(APP_KEY), Files.createTempDirectory("back-uploads").toFile()).start();
        back.setReplyField("recordingEnabled", false);
        SessionInfoProvider.setEnvironment(new VerificationEnvironment(VerificationType.CUSTOM, back.baseUrl(), Collections.emptyMap()));
        System.out.println("== a backend answers again, its replies with recordingEnabled:false; its start re-verifies the offline sessions");
        shortSession("online session, recording off");
        command(intent("upload_batch"));
        awaitUploads(back, 4, 30000, "the offline sessions' and the data-only session's uploads");
        for (java.util.Map.Entry<String, String> e : back.etags().entrySet()) {
            String local = null;
            for (java.util.Map.Entry<String, String> m : seenMd5.entrySet()) if (m.getValue().equals(e.getValue())) local = m.getKey();
            System.out.println("  backend stored " + e.getKey() + " ETag=" + e.getValue() + (local == null ? "" : " = MD5 of " + local));
        }
        for (File dir : offline) System.out.println("  offline folder " + dir.getName() + " now: " + java.util.Arrays.toString(dir.list()));
        back.stop();

    }

    /** A short session (a start and a stop through the facade); prints what it was and returns its folder. */
    private static File shortSession(String what) {
        String before = app.session5.AppComponents.currentSessionId();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
        step(what + ": a screen opens, UXCam.startWithConfiguration", () -> {
            home.setup();
            UXCam.startWithConfiguration(config());
        });
        waitFor(() -> {
            String id = app.session5.AppComponents.currentSessionId();
            return id != null && !id.equals(before) && lifecycleState() instanceof app.session5.ActiveState;
        }, 10000, "the session to be active");
        Verbose.configure(true, true);
        app.session5.SessionContext session = app.session5.SessionLifecycleManager.instance.getSessionSummary();
        for (int i = 0; i < 20; i++) {
            idle();
            SystemClock.sleep(100);
        }
        step("UXCam.m() (stop)", UXCam::m);
        waitFor(() -> !(lifecycleState() instanceof app.session5.ActiveState) && !(lifecycleState() instanceof app.session5.StoppingState), 10000, "the stop");
        home.pause().stop();
        SystemClock.sleep(1000);
        idle();
        watchFiles();
        System.out.println("  session " + session.getLocalSessionId() + ": backend " + session.getBackendSessionId() + ", recordingEnabled "
                + session.getVerifiedSettings().getRecordingEnabled() + ", offline count now " + RuntimeEnvironment.getApplication()
                .getSharedPreferences("session_key_value_cache", 0).getInt("current_offline_session_count", 0)
                + ", folder " + java.util.Arrays.toString(session.getSessionFolder().list()));
        return session.getSessionFolder();
    }

    /** The host's start settings: verbose log and debug mode on, an overlay occlusion on the screen "Checkout". */
    private static UXConfig config() {
        return new UXConfig.Builder(APP_KEY).enableVerboseLog(true).enableVerboseDebugMode(true)
                .occlusions(Collections.singletonList(new UXCamOverlay(Color.BLACK, Collections.singletonList("Checkout")))).build();
    }

    /** Prints the regular files under root; a file the SDK deletes or replaces meanwhile (its manifest rewrite) is skipped. */
    private static void printFiles(File root) throws java.io.IOException {
        Files.walkFileTree(root.toPath(), new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public java.nio.file.FileVisitResult visitFile(java.nio.file.Path p, java.nio.file.attribute.BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) System.out.println("    " + root.toPath().relativize(p) + " (" + attrs.size() + " bytes)");
                return java.nio.file.FileVisitResult.CONTINUE;
            }

            @Override
            public java.nio.file.FileVisitResult visitFileFailed(java.nio.file.Path p, java.io.IOException e) {
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
    }

    private static SessionManager2 repository() {
        try {
            return ServiceContainer.getInstance().getSessionRepository();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void printState() {
        SessionManager2 state = repository();
        if (state == null) {
            System.out.println("  session: no service container");
            return;
        }
        app.session5.SessionLifecycleManager lifecycle = app.session5.SessionLifecycleManager.instance;
        System.out.println("  session: lifecycle=" + (lifecycle == null ? "none" : lifecycle.getState().getValue())
                + " ready=" + state.isReady() + " stoppedManually=" + state.isRecording() + " started=" + state.isSessionInitialized()
                + " active=" + state.getActive() + " id=" + state.getSessionId());
    }

    private static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(down);
        activity.getWindow().getCallback().dispatchTouchEvent(up);
        System.out.println("    window callback: " + activity.getWindow().getCallback().getClass().getName());
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void step(String what, Step step) {
        try {
            step.run();
            System.out.println("  " + what + ": done");
        } catch (Throwable t) {
            System.out.println("  " + what + ": FAILED " + t);
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < Math.min(6, trace.length); i++) {
                System.out.println("      at " + trace[i]);
            }
        }
    }

    private static int logsShown;

    /** Idles the main looper and prints what the SDK logged since the last call. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag != null && item.tag.startsWith("ScreenKit") || item.type >= android.util.Log.WARN) {
                System.out.println("    log " + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
    }

    private static void waitFor(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                System.out.println("  (" + what + ": happened)");
                return;
            }
            SystemClock.sleep(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("  (" + what + ": did NOT happen within " + millis + " ms)");
    }

    /**
     * Session data: two events with properties, a user identity and properties, a caught exception
     * and a main-thread stall land in the session's data file (written here by the code's checkpoint);
     * names over the code's 255-byte limit are dropped.
     */
    private static void sessionData() throws Exception {
        System.out.println("== session data: events, user identity and properties, a caught exception, a main-thread stall");
        String longName = new String(new char[300]).replace('\0', 'k');
        java.util.Map<String, Object> purchase = new java.util.LinkedHashMap<>();
        purchase.put("item", "book");
        purchase.put("price", 12.5);
        step("UXCam.logEvent(\"purchase\", {item, price})", () -> UXCam.logEvent("purchase", purchase));
        java.util.Map<String, Object> signup = new java.util.LinkedHashMap<>();
        signup.put("plan", "pro");
        signup.put(longName, "dropped");
        step("UXCam.logEvent(\"signup\", {plan, a 300-byte property name})", () -> UXCam.logEvent("signup", signup));
        step("UXCam.setUserIdentity(\"alice@example.com\")", () -> UXCam.setUserIdentity("alice@example.com"));
        step("UXCam.setUserProperty(\"tier\", \"gold\")", () -> UXCam.setUserProperty("tier", "gold"));
        step("UXCam.setUserProperty(a 300-byte name, \"x\")", () -> UXCam.setUserProperty(longName, "x"));
        step("UXCam.recordCaughtException(IllegalStateException(\"checkout failed\"), {step})", () -> {
            try {
                throw new IllegalStateException("checkout failed");
            } catch (IllegalStateException e) {
                UXCam.recordCaughtException(e, Collections.singletonMap("step", "payment"));
            }
        });
        idle();
        System.out.println("  the main thread stalls for 6 s (the watchdog reports stalls over 5000 ms)");
        Thread.sleep(6000);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ANR detected")), 5000, "the watchdog's ANR report");
        step("checkpoint: the session's data file written", () -> app.session5.RecordingUtils.sharedCheckpointManager().writeCheckpoint("example"));
        File data = new File(util.FileHelper.sessionDirectory(app.session5.AppComponents.currentSessionId()), "data.txt");
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        System.out.println("  " + data.getName() + " (" + data.length() + " bytes), backtraces cut to 2 frames:");
        for (String key : new String[] {"events", "userProperties", "caughtExceptions", "anrs"}) {
            String text = json.get(key).toString().replaceAll("(\"backtrace\":\\[(\"[^\"]*\",?){0,2})(\"[^\"]*\",?)*\\]", "$1...]");
            System.out.println("    " + key + ": " + text);
        }
    }

    /**
     * Session filter rules, after the recorded run: the backend's verification settings carry a
     * rule keeping only sessions with the event "purchase"; one short session matches it, one does not.
     */
    @org.junit.After
    public void sessionFilters() throws Exception {
        BackendStandIn backend = new BackendStandIn(Collections.singleton(APP_KEY), Files.createTempDirectory("filter-uploads").toFile()).start();
        backend.addSessionFilterRule("event", "is", "purchase");
        SessionInfoProvider.setEnvironment(new VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl(), Collections.emptyMap()));
        System.out.println("== session filter rule in the settings: {attribute: event, operator: is, value: [purchase]}");
        step("UXCam.m() (the cancelled session's SDK stopped: each filter session is started through the facade)", UXCam::m);
        SystemClock.sleep(500);
        for (String event : new String[] {"purchase", "browse"}) {
            String before = app.session5.AppComponents.currentSessionId();
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
            step("a screen opens and the app starts a short session (UXCam.startWithConfiguration)", () -> {
                home.setup();
                UXCam.startWithConfiguration(config());
            });
            waitFor(() -> {
                String id = app.session5.AppComponents.currentSessionId();
                return id != null && !id.equals(before) && app.session5.SessionLifecycleManager.instance.getState().getValue() instanceof app.session5.ActiveState;
            }, 10000, "the session to be active");
            Verbose.configure(true, true);
            String id = app.session5.AppComponents.currentSessionId();
            step("UXCam.logEvent(\"" + event + "\")", () -> UXCam.logEvent(event));
            long judged = filterVerdicts();
            step("UXCam.m() (stop)", UXCam::m);
            waitFor(() -> filterVerdicts() > judged, 10000, "the stop and the filter's verdict");
            File folder = new File(util.FileHelper.sessionDirectory(id));
            boolean cancelled = new File(folder, "cancel_session-2").exists();
            System.out.println("  session with \"" + event + "\": " + (cancelled ? "does not match: marked cancelled by the data filter (cancel_session-2)" : "matches: kept"));
            home.pause().stop();
            idle();
        }
        SystemClock.sleep(3000);
        idle();
        System.out.println("  this backend received:");
        backend.received().forEach(line -> System.out.println("    " + line));
        backend.stop();
    }

    private static long filterVerdicts() {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("Session filter (")).count();
    }

    /**
     * The session's video: its frames were captured through the capture pipeline (the frame job) and encoded;
     * after the stop its MP4 is read back into the code's own boxes; a crash-safe .h264 left behind is remuxed.
     */
    private static void videoCheck() throws Exception {
        System.out.println("== the session's video");
        app.session5.ScreenVideoController video = app.session5.RecordingUtils.screenVideoController().getResult().get();
        app.capture.BitmapFrameSource source = (app.capture.BitmapFrameSource) video.getFrameSource();
        app.session5.FramePacket frame = source.getState();
        android.util.DisplayMetrics window = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        System.out.println("  frame captured through the session's frame job: bitmap "
                + (frame == null || frame.bitmap == null ? "none" : frame.bitmap.getWidth() + "x" + frame.bitmap.getHeight())
                + " (window " + window.widthPixels + "x" + window.heightPixels + "), " + source.captureCount + " captures");
        // The video's post-processing (encryption, hand-off to upload) waits until the MP4 was read here.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.ExecutorService postProcessing = (java.util.concurrent.ExecutorService) video.getWrapper().target;
        postProcessing.submit(() -> { gate.await(); return null; });
        app.session5.VideoEncoder encoder = video.getEncoder();
        File mp4 = video.getVideoConfig().outputFile;
        waitFor(() -> !video.isEncoding(), 10000, "the video finished at the stop");
        int fed = encoder.frameCount.get();
        if (mp4.exists()) {
            printMp4("  " + mp4.getName(), mp4, fed);
        } else {
            System.out.println("  video.mp4: gone before it could be read");
        }
        gate.countDown();
        postProcessing.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        File zip = new File(mp4.getParentFile(), "video.zip");
        System.out.println("  after post-processing (encrypt: " + video.getVideoConfig().hasAudio + "): video.mp4 "
                + (mp4.exists() ? mp4.length() + " bytes" : "removed") + ", video.zip " + (zip.exists() ? zip.length() + " bytes" : "none"));
        watchFiles(); // its MD5, to match it with what the backend stores

        // A crash-safe recording of as many frames, left behind unfinished (as after a crash), then remuxed.
        app.session5.FeatureFlags.cache.put("crash_safe_video", true);
        File dir = Files.createTempDirectory("crash-safe").toFile();
        app.session5.VideoConfig config = new app.session5.VideoConfig(video.getVideoConfig());
        config.outputFile = new File(dir, "video.mp4");
        app.session5.VideoEncoder left = new app.session5.VideoEncoder(config, new app.capture.BitmapFrameSource(config.width, config.height), new app.session5.TelemetryCounters());
        left.start();
        for (int i = 0; i < fed; i++) {
            left.encodeFrame2(new app.session5.FramePacket(i, frame.bitmap, 0, 0, i, 0L, i * 1000L, frame.getScreenContext(), "",
                    app.session5.CaptureState.CAPTURED, null, null, "Bitmap", 0L, null, null, false));
        }
        app.session5.FeatureFlags.cache.remove("crash_safe_video");
        File raw = new File(dir, "recording.h264");
        File remuxed = app.session5.RecordingUtils.remuxToMp4(raw, config.outputFile);
        java.nio.ByteBuffer samples = java.nio.ByteBuffer.wrap(Files.readAllBytes(remuxed.toPath()));
        int count = 0;
        for (; samples.remaining() >= 4; count++) {
            samples.position(samples.position() + 4 + samples.getInt(samples.position()));
        }
        System.out.println("  " + raw.getName() + " left behind (" + raw.length() + " bytes, " + fed + " frames fed) remuxed: "
                + count + " samples (Robolectric's MediaMuxer writes the length-prefixed samples without boxes)");
    }

    /** Prints the MP4's top-level boxes, whether its sample entry has an avcC, and its sample count. */
    private static void printMp4(String what, File mp4, int fed) throws Exception {
        app.session5.ContainerBox root = new app.session5.ContainerBox(new mp4.BoxType("file"));
        readBoxes(java.nio.ByteBuffer.wrap(Files.readAllBytes(mp4.toPath())), root);
        java.util.List<String> top = new java.util.ArrayList<>();
        for (Object box : root.children) {
            top.add(((app.session5.Box) box).type.name);
        }
        java.util.List<app.session5.Box> avcC = find(root, "moov", "trak", "mdia", "minf", "stbl", "stsd", "avc1", "avcC");
        java.util.List<app.session5.Box> stsz = find(root, "moov", "trak", "mdia", "minf", "stbl", "stsz");
        int samples = stsz.isEmpty() ? -1 : ((app.session5.ByteBufferAtom) stsz.get(0)).buffer.getInt(8);
        System.out.println(what + " (" + mp4.length() + " bytes) boxes " + top + ", avcC " + (avcC.isEmpty() ? "missing" : "found")
                + ", samples " + samples + ", frames fed " + fed);
    }

    /** Reads MP4 bytes into the code's own box tree: containers as ContainerBox, the other boxes as ByteBufferAtom. */
    private static void readBoxes(java.nio.ByteBuffer in, app.session5.ContainerBox parent) {
        while (in.remaining() >= 8) {
            int size = in.getInt();
            if (size < 8) {
                return;
            }
            byte[] name = new byte[4];
            in.get(name);
            String type = new String(name, java.nio.charset.StandardCharsets.ISO_8859_1);
            java.nio.ByteBuffer body = in.slice();
            body.limit(size - 8);
            in.position(in.position() + size - 8);
            // stsd and avc1 hold their child boxes after 8 and 78 bytes of their own fields.
            int fields = type.equals("stsd") ? 8 : type.equals("avc1") ? 78 : 0;
            if (fields > 0 || java.util.Arrays.asList("moov", "trak", "mdia", "minf", "dinf", "stbl").contains(type)) {
                app.session5.ContainerBox box = new app.session5.ContainerBox(new mp4.BoxType(type));
                parent.children.add(box);
                body.position(fields);
                readBoxes(body.slice(), box);
            } else {
                parent.children.add(new app.session5.ByteBufferAtom(new mp4.BoxType(type), body));
            }
        }
    }

    private static java.util.List<app.session5.Box> find(app.session5.Box root, String... path) {
        java.util.LinkedList<app.session5.Box> found = new java.util.LinkedList<>();
        app.session5.Box.collectByPath(root, new java.util.LinkedList<>(java.util.Arrays.asList(path)), found);
        return found;
    }

    /** A screen of the shop: one fragment with a title and a button. */
    public static class ShopFragment extends androidx.fragment.app.Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle state) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(getClass().getSimpleName());
            Button buy = new Button(getContext());
            buy.setText("Buy");
            buy.setOnClickListener(v -> { });
            Button card = new Button(getContext());
            card.setText("Card number");
            layout.addView(title, new LinearLayout.LayoutParams(-1, 120));
            layout.addView(buy, new LinearLayout.LayoutParams(-1, 120));
            layout.addView(card, new LinearLayout.LayoutParams(-1, 120));
            return layout;
        }
    }

    public static class CatalogFragment extends ShopFragment {
    }

    public static class CartFragment extends ShopFragment {
    }

    /** The third screen: an androidx FragmentActivity whose content is a fragment (catalog, then cart). */
    public static class ShopActivity extends androidx.fragment.app.FragmentActivity {
        int containerId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.widget.FrameLayout container = new android.widget.FrameLayout(this);
            containerId = View.generateViewId();
            container.setId(containerId);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(container.getId(), new CatalogFragment()).commitNow();
        }
    }

    private static ActivityController<ShopActivity> shop;

    /** A manual tag set before the session starts waits for it. */
    private static void preSessionTag() {
        System.out.println("== screen names: a manual tag before the session starts");
        step("UXCam.tagScreenName(\"Sign-in (tagged early)\")", () -> UXCam.tagScreenName("Sign-in (tagged early)"));
    }

    /** The names the session's screens got (activities, fragments, manual tags). */
    private static void screenNames(ActivityController<HomeActivity> home) {
        System.out.println("== screen names: window focus, a fragment activity, a fragment switch, a manual tag");
        step("home screen's window gains focus", () -> home.windowFocusChanged(true));
        idle();
        SystemClock.sleep(300);
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class);
        shop = controller;
        step("shop screen (catalog fragment) create/start/resume", () -> controller.setup());
        step("focus moves from the home window to the shop window", () -> {
            home.windowFocusChanged(false);
            controller.windowFocusChanged(true);
        });
        idle();
        SystemClock.sleep(300);
        step("switch to the cart fragment", () -> {
            controller.get().getSupportFragmentManager().beginTransaction()
                    .replace(controller.get().containerId, new CartFragment()).commitNow();
        });
        idle();
        SystemClock.sleep(300);
        step("UXCam.tagScreenName(\"Checkout\")", () -> UXCam.tagScreenName("Checkout"));
        idle();
        SystemClock.sleep(300);
        System.out.println("  the session's screens (time s, name, manual):");
        for (app.session5.ScreenTransition t : ServiceContainer.getInstance().getSessionStore().sortedSessions()) {
            System.out.println("    " + String.format("%.3f", t.getRawSessionTimeUs() / 1e6) + "  " + t.getScreenName()
                    + (t.isUserTagged() ? "  (manual)" : ""));
        }
    }


    /** Gestures dispatched through the shop activity's window, as the session's timeline holds them. */
    private static void gestures() {
        System.out.println("== gestures through the shop screen's window");
        Activity activity = shop.get();
        android.view.ViewGroup fragment = (android.view.ViewGroup) activity.findViewById(shop.get().containerId);
        LinearLayout layout = (LinearLayout) fragment.getChildAt(0);
        View buy = layout.getChildAt(1);
        View card = layout.getChildAt(2);
        float[] b = centre(buy);
        float[] c = centre(card);
        step("tap on the Buy button", () -> touch(activity, 60, new float[][] {b, b}));
        step("tap on the title", () -> touch(activity, 60, new float[][] {{b[0], 50}, {b[0], 50}}));
        step("double tap on the Buy button", () -> {
            touch(activity, 40, new float[][] {b, b}, false);
            SystemClock.sleep(60);
            touch(activity, 40, new float[][] {b, b});
        });
        step("swipe left", () -> touch(activity, 15, new float[][] {{300, 500}, {250, 500}, {200, 500}, {150, 500}, {100, 500}}));
        step("long press on the title", () -> touch(activity, 700, new float[][] {{b[0], 60}, {b[0], 60}}));
        step("three quick taps at one spot", () -> {
            for (int i = 0; i < 3; i++) {
                touch(activity, 40, new float[][] {{b[0], 800}, {b[0], 800}});
            }
        });
        step("UXCam.occludeSensitiveView(Card number button, blockGestures true)", () -> UXCam.occludeSensitiveView(card, true));
        idle();
        step("tap on the Card number button", () -> touch(activity, 60, new float[][] {c, c}));
        step("tap on the Buy button", () -> touch(activity, 60, new float[][] {b, b}));
        printFrame("Checkout", c, b);
        step("UXCam.tagScreenName(\"Payment\")", () -> UXCam.tagScreenName("Payment"));
        printFrame("Payment", c, b);
        System.out.println("  (a frame is masked by the rules of its screen and of the screen before it)");
        step("UXCam.tagScreenName(\"Card entry\")", () -> UXCam.tagScreenName("Card entry"));
        printFrame("Card entry", c, b);
        System.out.println("  the session's timeline (data.txt, screens with their gestures):");
        step("checkpoint", () -> ServiceContainer.getInstance().getTimelineWriter().writeCheckpoint());
        try {
            File data = new File(util.FileHelper.sessionDirectory(app.session5.AppComponents.currentSessionId()), "data.txt");
            org.json.JSONArray screens = new org.json.JSONObject(new String(Files.readAllBytes(data.toPath()))).getJSONArray("screenTimeline");
            for (int i = 0; i < screens.length(); i++) {
                System.out.println("    " + screens.get(i));
            }
        } catch (Exception e) {
            System.out.println("  (no timeline: " + e + ")");
        }
    }

    /** The session's frame job's latest frame of the screen (window-sized): its pixels at the Card number and Buy buttons. */
    private static void printFrame(String screen, float[] card, float[] buy) {
        app.session5.ScreenVideoController video = app.session5.RecordingUtils.screenVideoController().getResult().get();
        waitFor(() -> {
            app.session5.FramePacket frame = ((app.capture.BitmapFrameSource) video.getFrameSource()).getState();
            return frame != null && frame.bitmap != null && screen.equals(frame.getCapturedScreenName());
        }, 5000, "a session frame of \"" + screen + "\"");
        android.graphics.Bitmap bitmap = ((app.capture.BitmapFrameSource) video.getFrameSource()).getState().bitmap;
        java.util.function.Function<float[], String> pixel = at -> String.format("#%06X", bitmap.getPixel((int) at[0], (int) at[1]) & 0xFFFFFF);
        System.out.println("  session frame of \"" + screen + "\": Card number button " + pixel.apply(card) + ", Buy button " + pixel.apply(buy));
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** One finger: down at the first point, moves through the others, up at the last; stepMs apart. */
    private static void touch(Activity activity, long stepMs, float[][] points) {
        touch(activity, stepMs, points, true);
    }

    private static void touch(Activity activity, long stepMs, float[][] points, boolean settle) {
        long down = SystemClock.uptimeMillis();
        android.view.Window.Callback window = activity.getWindow().getCallback();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (i > 0) {
                SystemClock.sleep(stepMs);
                shadowOf(Looper.getMainLooper()).idle();
            }
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        if (settle) {
            SystemClock.sleep(400);
            idle();
        }
    }

    /**
     * Before the launch: the host app initialises WorkManager itself (the runtime's own Configuration, work run on the
     * calling thread), the device is on Wi-Fi, and an earlier run of the app crashed while recording, leaving its
     * session folder (data, video, backend id marker) and the video's crash-recovery state on disk.
     */
    private static void uploadsBeforeLaunch() throws Exception {
        step("WorkManager.initialize (direct executor)", () -> androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(),
                new androidx.work.Configuration.Builder().setExecutor(Runnable::run).build()));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        network(android.net.ConnectivityManager.TYPE_WIFI);
        File crashed = folderOnDisk("b-crash");
        RuntimeEnvironment.getApplication().getSharedPreferences("uxcam_video_crash_recovery", 0).edit()
                .putString("session_id", crashed.getName()).putString("video_path", new File(crashed, "video.mp4").getAbsolutePath())
                .putString("video_type", "mp4").putBoolean("encoding_started", true).putBoolean("encoding_completed", true)
                .putLong("timestamp", System.currentTimeMillis()).commit();
        watchFiles();
        System.out.println("  left by an earlier run's crash: " + crashed.getName() + " " + java.util.Arrays.toString(crashed.list()));
    }

    /** MD5 last seen of each session file (the SDK deletes a file once it is sent), and manifest statuses seen. */
    private static final java.util.Map<String, String> seenMd5 = new java.util.TreeMap<>();
    private static final java.util.Map<String, java.util.List<String>> seenStatus = new java.util.TreeMap<>();

    private static void watchFiles() {
        File root = sessionsRoot();
        File[] dirs = root.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                try {
                    if ((f.getName().startsWith("data") || f.getName().startsWith("video") || f.getName().equals("UXCamDebugLog.log")) && f.length() > 0) {
                        seenMd5.put(dir.getName() + "/" + f.getName(), md5(Files.readAllBytes(f.toPath())));
                    } else if (f.getName().equals("upload_manifest.json")) {
                        String status = new org.json.JSONObject(new String(Files.readAllBytes(f.toPath()))).optString("status");
                        java.util.List<String> seen = seenStatus.computeIfAbsent(dir.getName(), k -> new java.util.ArrayList<>());
                        if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status)) seen.add(status);
                    }
                } catch (Exception e) {
                    // a file being written or deleted just now
                }
            }
        }
    }

    /** Where the SDK keeps its session folders (also before its provider has started). */
    private static File sessionsRoot() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sessions");
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void awaitUploads(BackendStandIn backend, int count, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (backend.etags().size() < count && System.currentTimeMillis() < end) {
            idle();
            watchFiles();
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (int i = 0; i < 40; i++) { // the SDK's handling of the replies (MD5 check, deletion, manifest)
            idle();
            watchFiles();
            SystemClock.sleep(25);
        }
        System.out.println("  (" + what + ": " + (backend.etags().size() >= count ? "happened" : "did NOT happen within " + millis + " ms") + ")");
    }

    /** Prints the uploads the backend stored since `from`: each file's MD5 (as last seen on the device) and the backend's ETag. */
    private static int printUploads(BackendStandIn backend, int from) {
        java.util.List<java.util.Map.Entry<String, String>> etags = new java.util.ArrayList<>(backend.etags().entrySet());
        for (java.util.Map.Entry<String, String> e : etags.subList(Math.min(from, etags.size()), etags.size())) {
            String local = null;
            for (java.util.Map.Entry<String, String> m : seenMd5.entrySet()) {
                if (m.getValue().equals(e.getValue())) local = m.getKey();
            }
            System.out.println("  backend stored " + e.getKey() + "  ETag=" + e.getValue() + "  device file "
                    + (local == null ? "(sent and deleted before the example looked; the SDK deletes a file only once its MD5 matched the ETag)" : local + " MD5=" + seenMd5.get(local) + "  match"));
        }
        for (java.util.Map.Entry<String, java.util.List<String>> st : seenStatus.entrySet()) {
            System.out.println("  manifest status of " + st.getKey() + ": " + String.join(" -> ", st.getValue())
                    + (new File(sessionsRoot(), st.getKey()).exists() ? "" : " (folder gone: sent files deleted)"));
        }
        seenStatus.clear();
        return etags.size();
    }

    /** The network Robolectric reports (validated, as WorkManager's network constraint asks), and the battery level. */
    private static void network(int type) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(type == android.net.ConnectivityManager.TYPE_WIFI
                ? android.net.NetworkCapabilities.TRANSPORT_WIFI : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        if (type == android.net.ConnectivityManager.TYPE_WIFI) {
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        if (cm.getActiveNetwork() != null) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        System.out.println("  network: " + (type == android.net.ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "mobile data"));
    }

    /** The Android system's part: runs the UploadService Intents the app started (Robolectric only records them). */
    private static void runStartedServices() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        android.content.Intent intent;
        long end = System.currentTimeMillis() + 5000;
        while ((intent = app.getNextStartedService()) == null && System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(50);
        }
        for (; intent != null; intent = app.getNextStartedService()) {
            System.out.println("  system starts " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            command(intent);
        }
    }

    private static int startId;

    private static void command(android.content.Intent intent) {
        Robolectric.buildService(com.uxcam.service.UploadService.class, intent).create().startCommand(0, ++startId);
    }

    private static android.content.Intent intent(String which) {
        return new android.content.Intent(RuntimeEnvironment.getApplication(), com.uxcam.service.UploadService.class).putExtra("arg_which_service", which);
    }

    /** A session folder as an earlier run of the app leaves it: data, a video, and its backend id marker. */
    private static File folderOnDisk(String backendId) throws Exception {
        File dir = new File(sessionsRoot(), "left-" + backendId + "-" + APP_KEY.hashCode());
        dir.mkdirs();
        Files.write(new File(dir, "data.txt").toPath(), ("{\"events\":[],\"session\":\"" + backendId + "\"}").getBytes());
        byte[] video = new byte[6000];
        new java.util.Random(backendId.hashCode()).nextBytes(video);
        Files.write(new File(dir, "video.mp4").toPath(), video);
        Files.write(new File(dir, backendId + ".usid").toPath(), backendId.getBytes());
        return dir;
    }

    /** Crash recovery at this start, uploads after the stop (WorkManager, mobile data, the direct fallback), each service command. */
    private static void uploads(BackendStandIn backend, File uploads) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        System.out.println("== uploads: the session folder left by the earlier run's crash (recovered at this start) and the sessions"
                + " stopped above (through WorkManager)");
        watchFiles();
        runStartedServices();
        awaitUploads(backend, 2, 20000, "the recovered session's upload");
        int shown = printUploads(backend, 0);
        System.out.println("  crash-recovery state now names: " + context.getSharedPreferences("uxcam_video_crash_recovery", 0).getString("session_id", null)
                + " (the crashed session's was cleared; a recording keeps its own)");
        for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(context).getWorkInfosByTag("session_upload").get()) {
            System.out.println("  WorkManager work " + info.getId() + " " + info.getState() + " (SessionUploadWorker, tag session_upload)");
        }

        System.out.println("== uploads: on mobile data with the policy Wi-Fi only (no mobile-data allowance: limit "
                + app.session5.ServiceContainer.getInstance().getUploadConfig().priority + " MB)");
        File mobile = folderOnDisk("b-mobile");
        network(android.net.ConnectivityManager.TYPE_MOBILE);
        command(intent("upload_batch"));
        awaitUploads(backend, shown + 1, 4000, "an upload on mobile data");
        shown = printUploads(backend, shown);
        System.out.println("  backend uploads now: " + backend.etags().size() + "; left on the device: " + java.util.Arrays.toString(mobile.list()));

        System.out.println("== uploads: UploadService commands (an Intent each)");
        network(android.net.ConnectivityManager.TYPE_WIFI);
        System.out.println("  session_upload of the session refused on mobile data:");
        command(intent("session_upload").putExtra("session_id", mobile.getName()));
        awaitUploads(backend, shown + 2, 20000, "session_upload");
        shown = printUploads(backend, shown);
        System.out.println("  the queued cancel, reported by an upload pass that sent a file: backend.cancelled() " + backend.cancelled());
        System.out.println("  upload_batch: ran after the stop (above)");
        folderOnDisk("b-offline");
        System.out.println("  send_offline_data (a session left on disk, WorkManager):");
        command(intent("send_offline_data"));
        awaitUploads(backend, shown + 2, 20000, "send_offline_data");
        shown = printUploads(backend, shown);
        File icon = new File(sessionsRoot(), "icon.png");
        Files.write(icon.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        command(intent("screen_upload"));
        awaitUploads(backend, shown + 1, 3000, "screen_upload");
        shown = printUploads(backend, shown);
        System.out.println("  screen_upload: icon file still on the device: " + icon.exists());
        command(intent("value_stop_uxcam"));
        idle();
        SystemClock.sleep(500);
        idle();
        printState();
        System.out.println("  value_stop_uxcam: ran (the session was stopped already)");

        System.out.println("== uploads: the direct fallback (an app process without WorkManager: the scheduler's probe finds none)");
        app.session5.RecordingUtils.schedulerInitialized = false;
        app.session5.RecordingUtils.workManagerAvailableCache = false;
        app.session5.RecordingUtils.workManagerUploadScheduler = null;
        app.session5.RecordingUtils.legacyUploadScheduler = null;
        folderOnDisk("b-direct");
        command(intent("upload_batch"));
        awaitUploads(backend, shown + 2, 20000, "the direct upload");
        shown = printUploads(backend, shown);

    }

    /**
     * The app going to the background stops the session; back in the foreground a second session
     * starts and the facade stops it; a third one is cancelled (stopped without upload, its backend id queued
     * for the cancel URL). The platform then runs the upload service the stops started; its pass reports the
     * queued cancel.
     */
    private static void stopAndCancel(ActivityController<HomeActivity> home, BackendStandIn backend) throws Exception {
        System.out.println("== stop 1: the app goes to the background");
        String first = repository() == null ? null : currentSession();
        step("home screen paused/stopped", () -> home.pause().stop());
        videoCheck();
        waitFor(() -> !(lifecycleState() instanceof app.session5.ActiveState) && !(lifecycleState() instanceof app.session5.StoppingState), 10000, "the session to stop");
        SystemClock.sleep(500);
        idle();
        printState();
        sessionFiles(first);

        System.out.println("== stop 2: back in the foreground a second session starts; the facade stops it");
        step("home screen restarted/resumed", () -> home.restart().resume());
        waitFor(() -> lifecycleState() instanceof app.session5.ActiveState, 10000, "the second session to be active");
        String second = currentSession();
        printState();
        System.out.println("  the user stays on the screen for 3 s (the video takes a frame a second)");
        for (int i = 0; i < 30; i++) {
            idle();
            SystemClock.sleep(50);
            Thread.sleep(50);
        }
        step("UXCam.m() (stop)", UXCam::m);
        waitFor(() -> !(lifecycleState() instanceof app.session5.ActiveState) && !(lifecycleState() instanceof app.session5.StoppingState), 10000, "the second session to stop");
        SystemClock.sleep(500);
        idle();
        printState();
        sessionFiles(second);

        System.out.println("== after the stop call the app goes to the background and back: no session starts");
        int verified = backend.verifyCount();
        step("home screen paused/stopped", () -> home.pause().stop());
        SystemClock.sleep(1000);
        idle();
        step("home screen restarted/resumed", () -> home.restart().resume());
        SystemClock.sleep(2000);
        idle();
        System.out.println("  verify requests since the stop call: " + (backend.verifyCount() - verified) + "; " + lifecycleState());

        System.out.println("== opt-out, then a start");
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UXCamPreferences", 0);
        step("UXCam.optOut()", UXCam::optOut);
        waitFor(() -> prefs.getBoolean("opt_out", false), 5000, "the choice written (opt_out true)");
        step("UXCam.startWithConfiguration(...)", () -> UXCam.startWithConfiguration(config()));
        SystemClock.sleep(1000);
        System.out.println("  verify requests since the stop call: " + (backend.verifyCount() - verified) + "; " + lifecycleState());

        System.out.println("== cancel: opted back in, a third session started through the facade is cancelled through the container's canceller");
        step("UXCam.optIn()", UXCam::optIn);
        waitFor(() -> !prefs.getBoolean("opt_out", true), 5000, "the choice written (opt_out false)");
        step("UXCam.startWithConfiguration(...)", () -> UXCam.startWithConfiguration(config()));
        waitFor(() -> lifecycleState() instanceof app.session5.ActiveState
            && app.session5.ServiceContainer.getInstance().getSessionRepository().getSessionActive().get(), 10000, "the third session to be recording");
        String third = currentSession();
        app.session5.SessionContext thirdContext = app.session5.SessionLifecycleManager.instance.getSessionSummary();
        String thirdBackend = thirdContext == null ? null : thirdContext.getBackendSessionId();
        System.out.println("  third session " + third + " (backend " + thirdBackend + ")");
        step("cancel (API trigger)", () -> System.out.println("    result: " + kotlinx.coroutines.BuildersKt.runBlocking(
                kotlin.coroutines.EmptyCoroutineContext.INSTANCE, (scope, cont) -> ServiceContainer.getInstance()
                        .getSessionCanceller$library().cancelSession(app.session5.DefaultSessionSink.INSTANCE, null, null, cont))));
        idle();
        printState();
        sessionFiles(third);

        System.out.println("== the platform runs the upload service the stops started");
        android.content.Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            android.content.Intent started = intent;
            System.out.println("  started service: " + started.getComponent().getShortClassName() + " " + started.getStringExtra("arg_which_service"));
            step("run it", () -> Robolectric.buildService(com.uxcam.service.UploadService.class, started).create().startCommand(0, 1));
        }
        System.out.println("  cancel queued for the next upload pass that sends a file (backend id -> reason): "
                + ServiceContainer.getInstance().getKeyValueCache().sessionMap());
        System.out.println("  uploads of the cancelled session's data and video: " + backend.received().stream()
                .filter(line -> thirdBackend != null && line.startsWith("upload key=" + thirdBackend) && !line.contains("/sdklogs")).count());
    }

    private static Object lifecycleState() {
        app.session5.SessionLifecycleManager lifecycle = app.session5.SessionLifecycleManager.instance;
        return lifecycle == null ? null : lifecycle.getState().getValue();
    }

    private static String currentSession() {
        Object state = lifecycleState();
        return state instanceof app.session5.SessionKey ? ((app.session5.SessionKey) state).sessionId() : null;
    }

    /** The stopped session's folder: data file, video, debug log (closed: nothing left writing it). */
    private static void sessionFiles(String sessionId) {
        if (sessionId == null) return;
        File dir = new File(util.FileHelper.sessionDirectory(sessionId));
        System.out.println("  session " + sessionId + " folder:");
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            System.out.println("    " + f.getName() + " (" + f.length() + " bytes)");
        }
    }
}
