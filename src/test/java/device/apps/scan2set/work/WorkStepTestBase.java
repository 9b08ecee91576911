/*
 * Each test gets a fresh MainActivity, and the test itself is registered as the queue listener
 * before any step runs. Events are recorded as "start X", "X:message", "clear" and "all". run
 * clears the events, hands the configuration to WorkingSet and spins the main looper until the
 * queue stops running or 10 s pass. After each test the listener is removed and the queue cleared,
 * so the next test starts from an empty queue.
 */
package device.apps.scan2set.work;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: MainActivity as the step's context, a queue listener that records what it hears,
 * and a run that hands a configuration to the queue as a scan does and waits for it to drain.
 */
public abstract class WorkStepTestBase implements WorkingSet.WorkingSetListener {
    protected final List<String> events = new ArrayList<>();
    protected Application app;
    protected MainActivity activity;

    @Before
    public void setUpStep() {
        app = RuntimeEnvironment.getApplication();
        Utils.setBootCompleteFlag(app, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activities started during setup are dropped, so a test's getNextStartedActivity sees
        // only what the steps launched.
        shadowOf(app).clearNextStartedActivities();
        WorkingSet.get().addWorkingSetListener(this);
    }

    @After
    public void tearDownStep() {
        // The listener is removed first, so clearing the queue adds nothing to events.
        WorkingSet.get().removeWorkingSetListener(this);
        WorkingSet.get().clearWork(false);
    }

    /** Single quotes in json stand for double quotes. Waits up to 10 s for the queue to empty. */
    protected boolean run(String json) throws InterruptedException {
        events.clear();
        // The replacement leaves no way to put an apostrophe in a JSON value.
        boolean started = WorkingSet.get().setupWork(activity, json.replace('\'', '"'));
        long end = System.currentTimeMillis() + 10000;
        // A do-while, so the looper is idled at least once even when the queue has already
        // stopped. A timeout does not fail the test here; the later assertions do.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (WorkingSet.get().isRunning() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whether setupWork accepted the configuration, not whether the queue finished.
        return started;
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with the shadow package manager, so steps that query for it find
        // it installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog without a message gives the string "null", not null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Override
    public void onStart(String what) {
        events.add("start " + what);
    }

    @Override
    public void onFinish(String what, String msg) {
        events.add(what + ":" + msg);
    }

    @Override
    public void onClear() {
        events.add("clear");
    }

    @Override
    public void onFinishAll() {
        events.add("all");
    }
}
