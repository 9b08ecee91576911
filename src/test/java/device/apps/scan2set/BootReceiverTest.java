/*
 * Robolectric tests that broadcast ACTION_BOOT_COMPLETED and ACTION_REBOOT to the app. They check
 * which services and activities start, whether MainActivity is enabled and what the boot-complete
 * flag in Utils ends up as. Each test runs against a real /enterprise/usr folder that setUp
 * creates with an empty provision.json and that tearDown empties, removing only the folders it had
 * to create. The first test also builds an agent APK with HostInstaller and plays the installer's
 * success answer, following the install through to the agent's own installer activity.
 */
package device.apps.scan2set;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import device.apps.scan2set.startup.ShadowVolumesStorageManager;
import device.apps.scan2set.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BootReceiver on the boot and reboot broadcasts (shutdown takes the reboot's branch). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumesStorageManager.class)
public class BootReceiverTest {
    private static final File DIR = new File("/enterprise/usr");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName main = new ComponentName(app, MainActivity.class);
    private File made;

    @Before
    public void setUp() throws Exception {
        MainActivity.mThis = null;
        // Taken before mkdirs: the topmost folder of the path that did not exist yet, or null, so
        // tearDown deletes only the folders this test created.
        made = HostInstaller.missing(DIR);
        DIR.mkdirs();
        Files.write(new File(DIR, "provision.json").toPath(), "{}".getBytes());
    }

    @After
    public void tearDown() {
        System.clearProperty("scan2set.device.partNumber");
        // Every file a test may have written is deleted first, because remove only deletes folders
        // while they are empty.
        for (String name : new String[]{"provision.json", "Eminstall.json", "PMDMAgent.apk"}) {
            new File(DIR, name).delete();
        }
        HostInstaller.remove(DIR, made);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast and runs whatever the receiver posted,
        // before the assertions read the started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootOfAnUnprovisionedDeviceStartsProvisioningAndInstallsTheAgentWithItsConfig() throws Exception {
        System.setProperty("scan2set.device.partNumber", "PM85-2D");
        File json = new File(DIR, "Eminstall.json");
        Files.write(json.toPath(), "{}".getBytes());
        File agent = HostInstaller.apk(DIR, "PMDMAgent.apk", "ex.dev.tool.eminstaller", 2);
        send(Intent.ACTION_BOOT_COMPLETED);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ProvisionService.class.getName(), service.getComponent().getClassName());
        assertEquals("PROVISION_SERVICE_CREATE", service.getAction());
        assertTrue(service.getBooleanExtra("FIRST_SCANNER_STATE", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(main));
        assertTrue(Utils.getBootCompleteFlag(app, false));
        Intent provision = shadowOf(app).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), provision.getComponent().getClassName());
        assertEquals("action_provision_for_aosp", provision.getAction());

        // The agent APK is what gets installed; the JSON goes to the agent's installer as its config.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is read before the session is answered, while the install is still pending.
        assertEquals(agent.getPath(), ((TextView) progress.findViewById(R.id.message)).getText().toString());
        // Index 0 is the first session the app committed; answerSession polls until that session
        // exists, then sends the success status for the agent package.
        HostInstaller.answerSession(0, "ex.dev.tool.eminstaller");
        // The agent's installer activity starts only after the success answer is handled, so the
        // test polls for it instead of reading it at once.
        Intent em = HostInstaller.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("ex.dev.tool.eminstller.EMINSTALLER", em.getAction());
        assertEquals(json.getPath(), em.getStringExtra("ex.dev.tool.eminstaller.EXTRA_LOCAL_FILE"));
    }

    @Test
    public void withoutScannerOrCameraMainActivityIsDisabledAndRebootClearsTheFlag() throws Exception {
        // An installed com.google.android.gms package changes the boot path; this test sets no
        // part number and no camera feature.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(main));
        assertFalse(Utils.getBootCompleteFlag(app, false));
        // With GMS the setup wizard provisions; only StartUpReceiver's service starts.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(".startup.StartUpService", service.getComponent().getShortClassName());
        // Both queues are empty after that one service, so nothing else was started,
        // ProvisionActivity included.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The flag is set to true first, so the reboot branch is seen to change it and not just
        // leave a false that was already there.
        Utils.setBootCompleteFlag(app, true);
        send(Intent.ACTION_REBOOT);
        assertFalse(Utils.getBootCompleteFlag(app, true));
    }
}
