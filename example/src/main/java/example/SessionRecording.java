package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.stream.Stream;

/**
 * A host app records one session: the library's providers start as at launch, the facade starts a session
 * with an app key the backend stand-in (on 127.0.0.1) knows, the user taps through two screens (one with a
 * password field), the app goes to the background and the session's files are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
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

        System.out.println("== UXCam.startWithConfiguration(UXConfig(\"" + APP_KEY + "\"))");
        step("start", () -> UXCam.startWithConfiguration(new UXConfig.Builder(APP_KEY).build()));
        waitFor(() -> backend.verifyCount() > 0, 5000, "the verification request");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("[SESSION_CONFIG_APPLY]")), 5000, "the manual config applied");
        SystemClock.sleep(200);
        System.out.println("  (the manual config's verbose flags (off) switched the SDK log off; the example turns it back on)");
        Verbose.configure(true, true);
        waitFor(() -> repository() != null && repository().isRecording(), 5000, "the session to be recording");
        printState();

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

        System.out.println("== stop: the app goes to the background, then the facade's stop");
        step("home screen paused/stopped", () -> home.pause().stop());
        idle();
        step("UXCam.m() (stop)", UXCam::m);
        idle();
        printState();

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
        try (Stream<java.nio.file.Path> files = Files.walk(uploads.toPath())) {
            files.filter(Files::isRegularFile).forEach(p ->
                    System.out.println("    " + uploads.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        System.out.println("== files left on the device under " + root);
        try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.filter(Files::isRegularFile).forEach(p ->
                    System.out.println("    " + root.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }
        backend.stop();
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
                + " ready=" + state.isReady() + " recording=" + state.isRecording() + " started=" + state.isSessionInitialized()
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
                    if ((f.getName().startsWith("data") || f.getName().startsWith("video")) && f.length() > 0) {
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
        Files.write(new File(dir, "data.json").toPath(), ("{\"events\":[],\"session\":\"" + backendId + "\"}").getBytes());
        byte[] video = new byte[6000];
        new java.util.Random(backendId.hashCode()).nextBytes(video);
        Files.write(new File(dir, "video.mp4").toPath(), video);
        Files.write(new File(dir, backendId + ".usid").toPath(), backendId.getBytes());
        return dir;
    }

    /** J12-J14: crash recovery at this start, uploads after the stop (WorkManager, mobile data, the direct fallback), each service command. */
    private static void uploads(BackendStandIn backend, File uploads) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        System.out.println("== uploads: the session folder left by the earlier run's crash, recovered at this start");
        awaitUploads(backend, 2, 20000, "the recovered session's upload");
        int shown = printUploads(backend, 0);
        System.out.println("  crash-recovery state now names: " + context.getSharedPreferences("uxcam_video_crash_recovery", 0).getString("session_id", null)
                + " (the crashed session's was cleared; this run's recording keeps its own)");

        System.out.println("== uploads: the stopped session through WorkManager");
        watchFiles();
        runStartedServices();
        awaitUploads(backend, shown + 1, 20000, "the stopped session's upload");
        for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(context).getWorkInfosByTag("session_upload").get()) {
            System.out.println("  WorkManager work " + info.getId() + " " + info.getState() + " (SessionUploadWorker, tag session_upload)");
        }
        shown = printUploads(backend, shown);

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
}
