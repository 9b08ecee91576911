/*
 * Runs ProvisionService from its create action through a scan, a replayed scan and the end of
 * provisioning, checking the scanner state it forces and then restores. The scanner is set to
 * decode disabled and result type 5 before start. The service then sets result type 0, enables
 * decoding and registers a receiver for device.common.USERMSG. A scan with MainActivity on top
 * makes the service start itself with the call action, which then starts MainActivity. Setting
 * DEVICE_PROVISIONED brings back result type 5, stops the service and drops the receiver, and
 * tearDown resets the scanner for later tests.
 */
package device.apps.scan2set;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import device.sdk.ScanManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ProvisionService from BootReceiver's CREATE until the device is provisioned. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionServiceTest {
    /**
     * Used to ask the shadow application which receivers listen for scan results.
     */
    private static final Intent SCAN = new Intent("device.common.USERMSG");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shared ScanManager instance whose settings outlive the test, hence the resets in tearDown.
     */
    private final ScanManager scanner = ScanManager.getInstance();
    private File barcode;

    @After
    public void tearDown() {
        scanner.aDecodeSetDecodeEnable(1);
        scanner.aDecodeSetResultType(2);
        // Clears the barcode path set during the test and deletes the file it named.
        System.clearProperty(ScanManager.BARCODE_FILE_PROPERTY);
        if (barcode != null) barcode.delete();
    }

    @Test
    public void forcesTheScannerOnUntilProvisionedAndOpensScan2SetOnAScan() throws Exception {
        scanner.aDecodeSetDecodeEnable(0);
        scanner.aDecodeSetResultType(5);
        ServiceController<ProvisionService> controller = Robolectric.buildService(ProvisionService.class,
                new Intent(app, ProvisionService.class).setAction("PROVISION_SERVICE_CREATE")
                        .putExtra("FIRST_SCANNER_STATE", true)).create().startCommand(0, 1);
        // Polls until both the result type and the receiver registration are in place, since the
        // steps below need both.
        HostInstaller.waitFor(() -> scanner.aDecodeGetResultType() == 0
                && !shadowOf(app).getReceiversForIntent(SCAN).isEmpty());
        assertEquals(1, scanner.aDecodeGetDecodeEnable());
        // The preference reads as true when absent; the service stores false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRST_SCANNER_STATE", true));

        // A scan while Scan2Set is on top asks the service to open it.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity.class);
        // The task list reports MainActivity on top, the case in which a scan asks for Scan2Set.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        barcode = File.createTempFile("scan", ".txt");
        Files.write(barcode.toPath(), "{\"other_actions\":{}}".getBytes());
        // The scan's content is read from the file named by this property; the trigger delivers it
        // to the service's receiver.
        System.setProperty(ScanManager.BARCODE_FILE_PROPERTY, barcode.getPath());
        scanner.aDecodeSetTriggerOn(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals("PROVISION_SERVICE_CALL_SCAN2SET", call.getAction());
        // Feeding the call intent back into the same service completes the round trip: it starts
        // MainActivity with that action.
        controller.withIntent(call).startCommand(0, 2);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("PROVISION_SERVICE_CALL_SCAN2SET", main.getAction());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The last scan is replayed, marked so that it opens nothing.
        shadowOf(app).clearBroadcastIntents();
        controller.withIntent(new Intent("PROVISION_SERVICE_BROADCAST_SCANNER")).startCommand(0, 3);
        HostInstaller.waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent replay = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("device.common.USERMSG", replay.getAction());
        // SERVICE_SELF_BROADCAST 1 marks the replay, and after the looper runs no call service is
        // started for it.
        assertEquals(1, replay.getIntExtra("SERVICE_SELF_BROADCAST", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The result type returns to the 5 set before the service started.
        assertEquals(5, scanner.aDecodeGetResultType());
        // Android 12 and later keep the scanner on by default.
        assertEquals(1, scanner.aDecodeGetDecodeEnable());
        // Provisioning ends the service by itself and its scan receiver is unregistered.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getReceiversForIntent(SCAN).isEmpty());
    }
}
