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

        stopAndCancel(home, backend);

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
     * J10/J11: the app going to the background stops the session; back in the foreground a second session
     * starts and the facade stops it; a third one is cancelled (stopped without upload, its backend id queued
     * for the cancel URL). The platform then runs the upload service the stops started; its pass reports the
     * queued cancel.
     */
    private static void stopAndCancel(ActivityController<HomeActivity> home, BackendStandIn backend) {
        System.out.println("== stop 1: the app goes to the background");
        String first = repository() == null ? null : currentSession();
        step("home screen paused/stopped", () -> home.pause().stop());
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
        step("UXCam.m() (stop)", UXCam::m);
        waitFor(() -> !(lifecycleState() instanceof app.session5.ActiveState) && !(lifecycleState() instanceof app.session5.StoppingState), 10000, "the second session to stop");
        SystemClock.sleep(500);
        idle();
        printState();
        sessionFiles(second);

        System.out.println("== cancel: a third session (after a trip to the background) is cancelled through the container's canceller");
        step("home screen paused/stopped", () -> home.pause().stop());
        SystemClock.sleep(1000);
        idle();
        step("home screen restarted/resumed", () -> home.restart().resume());
        waitFor(() -> lifecycleState() instanceof app.session5.ActiveState, 10000, "the third session to be active");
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
        waitFor(() -> !backend.cancelled().isEmpty(), 15000, "the cancel report (sent by an upload pass that sends a file)");
        System.out.println("  backend.cancelled(): " + backend.cancelled());
        System.out.println("  uploads of the cancelled session: " + backend.received().stream()
                .filter(line -> thirdBackend != null && line.startsWith("upload key=" + thirdBackend)).count());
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
