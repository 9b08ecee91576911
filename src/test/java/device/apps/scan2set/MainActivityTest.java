/*
 * Robolectric tests that launch MainActivity on a PM85-2D device with a camera and follow it from
 * start-up to shutdown. They cover the wait for the boot flag, the Scanner and Camera tabs and the
 * input each one turns on, and the intent extras that run a config, hand an em config to the agent
 * or call the provision service. They also cover the back key and menu, the permission prompt and
 * the service started when the activity is destroyed. Each outcome is set up before launch through
 * the part-number property, the boot-complete flag, installed packages, running services or
 * Settings.Global. Each launch gets its own ActivityController, and tearDown resets the shared
 * state.
 */
package device.apps.scan2set;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Control;
import device.sdk.Information;
import device.sdk.ScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static device.apps.scan2set.ScanTestKit.isRegistered;
import static device.apps.scan2set.ScanTestKit.settings;
import static device.apps.scan2set.ScanTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        System.setProperty(Information.PART_NUMBER_PROPERTY, "PM85-2D");
        new ScanManager().aDecodeSetDecodeEnable(1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // A camera with id 0 lets the Camera tab actually open a camera, which the launch test
        // checks through getCameraInstance.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() {
        // Some tests destroy their activity themselves, and a destroyed activity must not be
        // driven through pause and stop again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Work left over from a config step would otherwise still be queued in the next test.
        WorkingSet.get().clearWork(false);
        System.clearProperty(Information.PART_NUMBER_PROPERTY);
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Tab titles joined by commas, e.g. "Scanner,Camera"; an empty string means no tabs have been
     * added yet.
     */
    private static String tabs(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(i > 0 ? "," : "").append(tabs.getTabAt(i).getText());
        }
        return out.toString();
    }

    private static BarcodeView camera(MainActivity activity) {
        return ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_view)).getBarcodeView();
    }

    @Test
    public void launchWaitsForStartThenShowsTabsAndSwitchesScanners() throws Exception {
        // The boot flag is not set yet, so the activity shows only its initializing progress
        // dialog and no tabs.
        MainActivity activity = launch(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(app.getString(R.string.initializing), shadowOf((ProgressDialog) progress).getMessage());
        assertEquals("", tabs(activity));
        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        Utils.setBootCompleteFlag(app, true);
        // Setting the flag after launch is enough: the running activity then registers the
        // scanner's receiver and dismisses the dialog.
        waitFor(() -> isRegistered("ScanResultReceiver") && !progress.isShowing());
        assertEquals("Scanner,Camera", tabs(activity));
        assertTrue(isRegistered("ScanResultReceiver"));
        // The Scanner tab comes first and is selected, so scan results arrive through the receiver
        // and the camera stays closed.
        assertNull(camera(activity).getCameraInstance());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Switching tabs is asynchronous, so the test waits until the receiver is gone and the
        // camera is open at the same time.
        waitFor(() -> !isRegistered("ScanResultReceiver") && camera(activity).getCameraInstance() != null);
        assertFalse(isRegistered("ScanResultReceiver"));
        assertNotNull(camera(activity).getCameraInstance());
        tabs.getTabAt(0).select();
        waitFor(() -> isRegistered("ScanResultReceiver") && camera(activity).getCameraInstance() == null);
        assertTrue(isRegistered("ScanResultReceiver"));
        assertNull(camera(activity).getCameraInstance());
        // Destroyed here because launch replaces controller, and tearDown only handles the newest
        // one.
        controller.pause().stop().destroy();

        // A 1D scanner gets no Scanner tab.
        System.setProperty(Information.PART_NUMBER_PROPERTY, "PM85-1D");
        // Same camera setup but a 1D part number, so the only tab is Camera.
        assertEquals("Camera", tabs(launch(null)));
    }

    @Test
    public void extrasRunConfigOrEmStepOrReplayTheLastScan() throws Exception {
        Utils.setBootCompleteFlag(app, true);
        launch(new Intent(app, MainActivity.class).putExtra(Utils.SCAN2SET_CONFIG, settings("fromintent", "7")));
        // The config runs as WorkingSet work; the test waits for it to end before reading
        // Settings.Global and the result dialog.
        waitFor(() -> !WorkingSet.get().isRunning());
        assertEquals("7", Settings.Global.getString(app.getContentResolver(), "fromintent"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();

        // The agent is installed at the version asked for, so the em step only hands the config to it
        // (no download, no install, the screen timeout left as it is).
        Control.getInstance().setScreenOffTimeout(30000);
        PackageInfo agent = new PackageInfo();
        agent.packageName = "ex.dev.tool.eminstaller";
        // versionCode 5 matches the EM_APK_VERSION extra "5", so the agent counts as already at
        // the version asked for.
        agent.versionCode = 5;
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = agent.packageName;
        shadowOf(app.getPackageManager()).installPackage(agent);
        // Earlier starts are cleared, so the next started activity read is the one the em step
        // launched.
        shadowApp.clearNextStartedActivities();
        MainActivity em = launch(new Intent(app, MainActivity.class)
                .putExtra(Utils.EM_CONFIG_JSON, "{\"server\":\"127.0.0.1\"}")
                .putExtra(Utils.EM_APK_URL, "http://127.0.0.1/agent.apk")
                .putExtra(Utils.EM_APK_VERSION, "5")
                .putExtra(Utils.EM_CONFIG_FILE, "http://127.0.0.1/config.json"));
        waitFor(em::isFinishing);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals("ex.dev.tool.eminstller.EMINSTALLER", started.getAction());
        // Here EXTRA_LOCAL_FILE carries the EM_CONFIG_JSON text itself, whereas BootReceiverTest
        // finds a file path in it after boot.
        assertEquals("{\"server\":\"127.0.0.1\"}", started.getStringExtra("ex.dev.tool.eminstaller.EXTRA_LOCAL_FILE"));
        // The EM_CONFIG_FILE URL is passed on unchanged as the download URL.
        assertEquals("http://127.0.0.1/config.json", started.getStringExtra("ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_URL"));
        assertTrue(em.isFinishing());
        // No install session at all shows that no install was started.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(30000, (int) ReflectionHelpers.getField(Control.getInstance(), "mScreenOffTimeout"));
        controller.pause().stop().destroy();

        shadowApp.clearStartedServices();
        // The PROVISION_SERVICE_CALL_SCAN2SET action makes the activity start ProvisionService
        // with an action of its own.
        launch(new Intent("PROVISION_SERVICE_CALL_SCAN2SET").setClass(app, MainActivity.class));
        Intent service = shadowApp.getNextStartedService();
        assertEquals(new ComponentName(app, ProvisionService.class), service.getComponent());
        assertEquals("PROVISION_SERVICE_BROADCAST_SCANNER", service.getAction());
    }

    @Test
    public void backWaitsForStepsAndMenuOpensScanSettingsOrSaysItIsMissingAndShowsInfo() throws Exception {
        Utils.setBootCompleteFlag(app, true);
        // AsyncTasks go to a paused executor, so the config step stays queued and WorkingSet
        // reports running until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = launch(new Intent(app, MainActivity.class)
                .putExtra(Utils.SCAN2SET_CONFIG, settings("back", "1")));
        boolean[] back = {false};
        // The dispatcher calls the most recently added enabled callback first, so this flag shows
        // whether back reached the dispatcher at all.
        activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back[0] = true;
            }
        });
        activity.onBackPressed();
        assertFalse("Back refused while the step runs", back[0]);
        background.runAll();
        waitFor(() -> !WorkingSet.get().isRunning());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.onBackPressed();
        assertTrue(back[0]);

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves an intent, so the first click finds no scanner settings screen and shows the
        // warning.
        shadowApp.checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(app.getString(R.string.action_settings_waring),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ComponentName settings = new ComponentName("device.scanner.settings", "device.scanner.settings.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter("device.common.LAUNCH_SCAN_SETTING");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter needs that
        // category to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Once an activity resolves, the menu item starts it instead of warning.
        assertEquals("device.common.LAUNCH_SCAN_SETTING", shadowApp.getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.action_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("1.20.29", ((TextView) info.findViewById(R.id.app_version)).getText().toString());
        String url = ((TextView) info.findViewById(R.id.privacy_policy_url)).getText().toString();
        // The URL is only checked for its shape, and is passed as the assertion message so a
        // failure shows it.
        assertTrue(url, url.startsWith("https://") && url.contains("privacy"));
        // The copy button puts the shown URL into the primary clip as its first item and confirms
        // with a toast.
        info.findViewById(R.id.button_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_privacy_policy_link_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingTheCameraAtTheStartupPromptClosesTheApp() {
        MainActivity activity = launch(null);
        // Uses request code 1 with the activity's own PERMISSIONS array; only the third of three
        // results is denied, and that alone finishes the activity.
        activity.onRequestPermissionsResult(1, activity.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingOnAnUnprovisionedDeviceStartsProvisionService() {
        Utils.setBootCompleteFlag(app, true);
        launch(null);
        // Services started during launch are cleared, so only what destroy starts is read.
        shadowApp.clearStartedServices();
        controller.pause().stop().destroy();
        // Without DEVICE_PROVISIONED set, closing the activity creates the provision service.
        assertEquals("PROVISION_SERVICE_CREATE", shadowApp.getNextStartedService().getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ProvisionService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        launch(null);
        shadowApp.clearStartedServices();
        controller.pause().stop().destroy();
        assertEquals("PROVISION_SERVICE_REGISTER_RECEIVER", shadowApp.getNextStartedService().getAction());

        // Once the device counts as provisioned, closing the activity starts no service.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        launch(null);
        shadowApp.clearStartedServices();
        controller.pause().stop().destroy();
        assertNull(shadowApp.getNextStartedService());
    }
}
