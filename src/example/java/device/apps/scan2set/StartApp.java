package device.apps.scan2set;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import device.apps.scan2set.startup.ShadowVolumesStorageManager;
import device.sdk.ScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part (Robolectric stands for the device) and no more. It launches the
 * component named in the system property "start" with its action and extras, runs the main looper,
 * and prints what the screen shows and what the app sent. Not a test: surefire runs it only by name.
 * <pre>
 * start = [--boot] [Component] [--action A] [key=value ...] [--click viewId] [--menu itemId] [--press keyCode] [--wait s]
 * </pre>
 * The host has a camera; --boot sends BOOT_COMPLETED first, as the system does before a user opens the app.
 * Device facts come from the stand-ins' system properties (README).
 * A value true/false is a boolean extra, any other a string extra. The steps after the component
 * run in order; the screen is printed after each of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumesStorageManager.class)
public class StartApp {
    private Activity activity;

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start", "MainActivity").trim().split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // As on a device: the user has granted what MainActivity asks, and a window that was touched
        // is in touch mode (so trigger keys reach the activity). Activities of other apps that the app
        // starts are printed as started, as if they were installed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        if (args[0].equals("--boot")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            run(1);
            args = Arrays.copyOfRange(args, 1, Math.max(args.length, 2));
            args[0] = args[0] == null ? "MainActivity" : args[0];
        }
        Class<?> cls = componentClass(args[0]);
        Intent intent = new Intent(app, cls);
        int i = 1;
        for (; i < args.length && !args[i].startsWith("--click") && !args[i].startsWith("--menu")
                && !args[i].startsWith("--press") && !args[i].startsWith("--wait"); i++) {
            if (args[i].equals("--action")) {
                intent.setAction(args[++i]);
            } else {
                String[] kv = args[i].split("=", 2);
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        System.out.println("== start " + cls.getSimpleName() + " " + intent);
        if (Activity.class.isAssignableFrom(cls)) {
            activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(cls)) {
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (intent.getAction() != null) {
            app.sendBroadcast(new Intent(intent).setComponent(null));
        } else {
            ((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        run(3);
        for (; i < args.length; i += 2) {
            String step = args[i], arg = args[i + 1];
            System.out.println("== " + step + " " + arg);
            if (step.equals("--wait")) {
                run(Integer.parseInt(arg));
                continue;
            } else if (step.equals("--press")) {
                int code = Integer.parseInt(arg);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                if (code >= 1010 && code <= 1013) {
                    // The device's part: its scan trigger makes the scanner read
                    ScanManager.getInstance().aDecodeSetTriggerOn(1);
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                if (step.equals("--menu")) {
                    shadowOf(activity).clickMenuItem(id);
                } else {
                    clickIn(id);
                }
            }
            run(3);
        }
    }

    private static Class<?> componentClass(String name) throws ClassNotFoundException {
        for (String pkg : new String[]{"", "startup."}) {
            try {
                return Class.forName("device.apps.scan2set." + pkg + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private void clickIn(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (view != null) {
                view.performClick();
                return;
            }
        }
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper (and the clock with it) for about that many seconds, then prints. */
    private void run(int seconds) throws InterruptedException {
        for (int n = 0; n < seconds * 10; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        print();
    }

    private void print() {
        if (activity != null && !activity.isFinishing()) {
            System.out.println("screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
        } else if (activity != null) {
            System.out.println("screen " + activity.getClass().getSimpleName() + ": finished");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            System.out.println("started activity: " + next + " " + next.getExtras());
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            System.out.println("started service: " + next);
        }
        for (Intent sent : shadowApp.getBroadcastIntents()) {
            System.out.println("broadcast: " + sent + " " + sent.getExtras());
        }
        shadowApp.clearBroadcastIntents();
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int c = 0; c < group.getChildCount(); c++) {
                out.append(texts(group.getChildAt(c)));
            }
        }
        return out.toString();
    }
}
