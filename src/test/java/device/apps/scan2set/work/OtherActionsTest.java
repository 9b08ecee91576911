/*
 * Puts the device in an unprovisioned state with the setup wizard installed, then runs
 * skip_provisioning. It checks that the wizard is hidden, that the KILL_WELCOME broadcast was sent
 * and that both provisioning settings changed to 1. It also checks that the activity is finishing
 * and that the step ended with a null error.
 */
package device.apps.scan2set.work;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherActionsTest extends WorkStepTestBase {

    @Test
    public void skipProvisioningOnUnprovisionedDevice() throws Exception {
        String wizard = "com.google.android.setupwizard";
        install(wizard);
        ContentResolver cr = app.getContentResolver();
        // Both flags start at 0, so the final checks show the step wrote 1.
        Settings.Global.putInt(cr, Settings.Global.DEVICE_PROVISIONED, 0);
        Settings.Secure.putInt(cr, Settings.Secure.USER_SETUP_COMPLETE, 0);

        run("{'other_actions':{'skip_provisioning':'true'}}");

        assertTrue(app.getPackageManager().getApplicationHiddenSettingAsUser(wizard, Process.myUserHandle()));
        boolean killed = false;
        // Any broadcast with this action counts, wherever it falls in the list.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            killed |= "device.apps.scan2set.action.KILL_WELCOME".equals(i.getAction());
        }
        assertTrue(killed);
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.DEVICE_PROVISIONED));
        assertEquals(1, Settings.Secure.getInt(cr, Settings.Secure.USER_SETUP_COMPLETE));
        assertTrue(activity.isFinishing());
        assertEquals("OtherActions:null", events.get(1));
    }
}
