/*
 * Drives ProvisionActivity under Robolectric with JSON files written into /enterprise/usr, one
 * activity per setup-wizard action, and checks which settings it writes, which intents it starts
 * and when it finishes. Each test writes its files and starts the activity through start(), which
 * keeps the controller so tearDown can destroy it. It then either advances looper time with idle
 * or polls with waitFor while WorkingSet runs in the background. setUp clears static state left by
 * earlier tests, and tearDown deletes the three file names the tests use.
 */
package device.apps.scan2set;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import device.apps.scan2set.startup.ShadowVolumesStorageManager;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ProvisionActivity started by the setup wizard's actions, on files under /enterprise/usr. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionActivityTest {
    /**
     * The directory the activity reads its JSON from; setUp creates it when absent.
     */
    private static final File DIR = new File("/enterprise/usr");
    /**
     * The two setup-wizard actions the tests start with; they behave differently, for example only
     * the OEM action stays open waiting for DEVICE_PROVISIONED in the last test.
     */
    private static final String AOSP = "action_provision_for_aosp";
    private static final String OEM = "com.android.setupwizard.OEM_PRE_SETUP";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Every controller built by start(), including those whose activity already finished, so
     * tearDown can run each through its remaining lifecycle.
     */
    private final List<ActivityController<ProvisionActivity>> started = new ArrayList<>();
    /**
     * What HostInstaller.missing returned for DIR; tearDown hands it back to HostInstaller.remove.
     */
    private File made;

    @Before
    public void setUp() {
        // Static fields are cleared so each test starts without a MainActivity instance or error
        // dialog left by an earlier test.
        MainActivity.mThis = null;
        ReflectionHelpers.setStaticField(Utils.class, "sErrorMsgDialog", null);
        // Called before mkdirs, so the result reflects the directory as it was before this test
        // created it.
        made = HostInstaller.missing(DIR);
        DIR.mkdirs();
    }

    @After
    public void tearDown() {
        for (ActivityController<ProvisionActivity> controller : started) {
            // Pause, stop and destroy so no activity from this test stays live into the next one.
            controller.pause().stop().destroy();
        }
        // Only the file names the tests write are deleted; the directory itself is left to
        // HostInstaller.remove.
        for (String name : new String[]{"6tap.json", "legacy.json", "provision.json"}) {
            new File(DIR, name).delete();
        }
        HostInstaller.remove(DIR, made);
    }

    private static void write(String name, String text) throws Exception {
        // Overwrites an existing file, which lets a test rewrite provision.json between retries.
        Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A settings_provider document with one entry, which 0 and key t5_key; setting("7") leads the
     * activity to store "7" in Settings.Global, which settingIs checks.
     */
    private static String setting(String value) {
        return "{\"settings_provider\":{\"settings_value_list\":[{\"which\":0,\"key\":\"t5_key\",\"value\":\""
                + value + "\"}]}}";
    }

    private Activity start(String action) {
        // setup() runs create, start and resume and makes the view visible, so the activity has
        // already reacted to its action when start returns.
        started.add(Robolectric.buildActivity(ProvisionActivity.class,
                new Intent(app, ProvisionActivity.class).setAction(action)).setup());
        // The controller just added is the last one in the list.
        return started.get(started.size() - 1).get();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span; used
     * to cross the activity's timed delays.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background steps work, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 100 ms give the 10 s limit; the loop stops early once the condition holds,
        // and the assertion below fails the test if it never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // idle() runs only tasks already due and does not move the clock, so delays the
            // activity posts are still pending when waitFor returns.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean settingIs(String value) {
        // True only once the value is stored and WorkingSet has stopped, so the test moves on
        // after the whole run, not just the settings step.
        return value.equals(Settings.Global.getString(resolver, "t5_key")) && !WorkingSet.get().isRunning();
    }

    /** The activity has left for the setup wizard's next step (RESULT_OK). */
    private void assertLeftForWizard(Activity activity) {
        assertTrue(activity.isFinishing());
        // getNextStartedActivity removes the intent it returns, so each call checks a newer start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.wizard.NEXT", next.getAction());
        // The default 0 makes the check fail when the extra is missing, since RESULT_OK is -1.
        assertEquals(Activity.RESULT_OK, next.getIntExtra("com.android.setupwizard.ResultCode", 0));
    }

    @Test
    public void provisionJsonRunsItsStepsThenLeavesForTheWizardAfterItsDelay() throws Exception {
        write("provision.json", setting("7"));
        Activity activity = start(AOSP);
        waitFor(() -> settingIs("7"));
        // The leave is posted with a delay: still open at 4900 ms of looper time, gone by 5100 ms.
        idle(4900);
        assertFalse(activity.isFinishing());
        idle(200);
        assertLeftForWizard(activity);
    }

    @Test
    public void sixTapStartsTheDeviceOwnerIntentAndSkipsTheDialogForLaterLaunches() throws Exception {
        // A 6tap.json naming a device admin component in device mode makes the OEM action start
        // managed-device provisioning.
        write("6tap.json", "{\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":"
                + "\"com.example.dpc/.Admin\",\"mode\":\"device\"}");
        write("provision.json", setting("6"));
        // With the boot-complete flag set the activity does not wait for the BOOT_COMPLETED
        // broadcast.
        Utils.setBootCompleteFlag(app, true);
        Activity activity = start(OEM);
        Intent owner = shadowOf(app).getNextStartedActivity();
        assertEquals("android.app.action.PROVISION_MANAGED_DEVICE", owner.getAction());
        assertEquals("com.example.dpc/.Admin", ((ComponentName) owner.getParcelableExtra(
                "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME")).flattenToShortString());
        assertEquals(1, Settings.Global.getInt(resolver, "skip_profile_owner_dialog", 0));
        assertTrue(activity.isFinishing());
        // provision.json was not run by the OEM launch: t5_key stays unset.
        assertNull(Settings.Global.getString(resolver, "t5_key"));

        // A later AOSP launch leaves for the wizard after one looper pass.
        Activity later = start(AOSP);
        shadowOf(Looper.getMainLooper()).idle();
        assertLeftForWizard(later);
    }

    @Test
    public void legacyJsonRunsOnlyWithAnAlOrEmKey() throws Exception {
        write("legacy.json", setting("5"));
        // A legacy.json with only settings_provider is ignored: after 10 s of looper time nothing
        // is written and the activity stays on its error panel.
        Activity ignored = start(AOSP);
        idle(10000);
        assertNull(Settings.Global.getString(resolver, "t5_key"));
        assertFalse(ignored.isFinishing());
        assertEquals(View.VISIBLE, ignored.findViewById(R.id.error_layout).getVisibility());

        // The em entry below is paired with the agent package present in the shadow package
        // manager.
        PackageInfo agent = new PackageInfo();
        agent.packageName = "ex.dev.tool.eminstaller";
        shadowOf(app.getPackageManager()).installPackage(agent);
        write("legacy.json", "{\"em\":{\"em_config_json\":\"/enterprise/usr/em.json\"}}");
        Activity activity = start(AOSP);
        // Once the work ends, the started intent carries the em_config_json path as its local-file
        // extra.
        waitFor(() -> !WorkingSet.get().isRunning());
        Intent em = shadowOf(app).getNextStartedActivity();
        assertEquals("ex.dev.tool.eminstller.EMINSTALLER", em.getAction());
        assertEquals("/enterprise/usr/em.json", em.getStringExtra("ex.dev.tool.eminstaller.EXTRA_LOCAL_FILE"));
        // An agent's enrolment gets three minutes before the wizard goes on.
        idle(179000);
        // At 179 s the activity is still open; 2 s more (181 s) passes the three-minute wait.
        assertFalse(activity.isFinishing());
        idle(2000);
        assertLeftForWizard(activity);
    }

    @Test
    public void invalidFileShowsTheErrorPanelWhereRetryRunsAgainAndCloseLeaves() throws Exception {
        // Text that is not JSON brings up the error panel at once, with progress hidden and a
        // fixed message shown.
        write("provision.json", "{not json");
        Activity activity = start(AOSP);
        View error = activity.findViewById(R.id.error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals("Invalid the json file",
                ((TextView) activity.findViewById(R.id.error_textview)).getText().toString());

        // Retry rereads the file: with valid content the panel hides at once and the steps run.
        write("provision.json", setting("8"));
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitFor(() -> settingIs("8"));

        // A top-level JSON array also brings the panel back on retry.
        write("provision.json", "[]");
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        // Close leaves for the wizard after a looper pass.
        activity.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLeftForWizard(activity);
    }

    @Test
    @Config(shadows = ShadowVolumesStorageManager.class)
    public void setupActionsWaitForBootCompletedWithoutTheBootFlag() throws Exception {
        // Without setBootCompleteFlag nothing runs in the first second of looper time; only the
        // BOOT_COMPLETED broadcast releases the steps, and the activity then stays open.
        write("provision.json", setting("9"));
        Activity activity = start("device.apps.scan2set.ZEROTOUCH_ENROLLMENT");
        idle(1000);
        assertNull(Settings.Global.getString(resolver, "t5_key"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> settingIs("9"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavesAtOnceWithNothingToRunAndFinishesOnceTheDeviceIsProvisioned() throws Exception {
        // With no file under DIR the AOSP action leaves at once.
        assertLeftForWizard(start(AOSP));
        write("provision.json", setting("4"));
        // A null action leaves at once even though provision.json now exists.
        assertLeftForWizard(start(null));

        // The OEM action without 6tap.json stays open until DEVICE_PROVISIONED becomes 1, then
        // finishes without starting the wizard.
        Activity waiting = start(OEM);
        assertFalse(waiting.isFinishing());
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the device is provisioned an AOSP start leaves at once and provision.json is not
        // run.
        assertLeftForWizard(start(AOSP));
        assertNull(Settings.Global.getString(resolver, "t5_key"));
    }
}
