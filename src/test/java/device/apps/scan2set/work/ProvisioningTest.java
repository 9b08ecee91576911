/*
 * Tests the provisioning-related work steps by running JSON configurations through
 * WorkStepTestBase.run. It then checks the intent MainActivity started and the listener events
 * recorded in order. The three cases are device-owner provisioning through DevicePolicyManager
 * extras, the zero_touch step, and the direct step, which launches a clone activity in another
 * package.
 */
package device.apps.scan2set.work;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends WorkStepTestBase {

    @Test
    public void startsDeviceOwnerProvisioningThenFinishes() throws Exception {
        // The admin bundle holds five values and the intent config holds a float under an unknown
        // extra key. The assertions below expect the float 'f', the unknown extra and the 'mode'
        // key all to be left out of the intent.
        run("{'android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME':'com.mdm/.Admin','mode':'device',"
                + "'android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE':{'s':'v','b':true,'i':3,'l':5000000000,'f':1.5},"
                + "'android.app.extra.PROVISIONING_WIFI_SSID':'Net','android.app.extra.PROVISIONING_SKIP_ENCRYPTION':true,"
                + "'android.app.extra.PROVISIONING_WIFI_PROXY_PORT':8080,'android.app.extra.PROVISIONING_LOCAL_TIME':5000000000,"
                + "'android.app.extra.PROVISIONING_LOCALE':'en_US','android.app.extra.X':1.5}");

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Provisioning.REQUEST_PROVISION_DEVICE_OWNER, started.requestCode);
        Intent i = started.intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, i.getAction());
        // The short form "com.mdm/.Admin" is expected to expand to the class name com.mdm.Admin,
        // as in a flattened ComponentName.
        assertEquals(new ComponentName("com.mdm", "com.mdm.Admin"),
                i.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle admin = i.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("v", admin.getString("s"));
        assertTrue(admin.getBoolean("b"));
        assertEquals(3, admin.getInt("i"));
        assertEquals(5000000000L, admin.getLong("l"));
        // Four entries, s, b, i and l, so the float 'f' is not carried into the PersistableBundle.
        assertEquals(4, admin.size());
        // The SSID Net is expected wrapped in literal double quotes.
        assertEquals("\"Net\"", i.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID));
        assertTrue(i.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false));
        assertEquals(8080, i.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT, 0));
        // 5000000000 is beyond the int range, so it must arrive as a long extra and not an int.
        assertEquals(5000000000L, i.getLongExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, 0));
        assertEquals("en_US", i.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE));
        assertFalse(i.hasExtra("android.app.extra.X"));
        assertFalse(i.hasExtra("mode"));

        // Provisioning ends with "clear" rather than "all", and the activity is finishing
        // afterwards.
        assertEquals(Arrays.asList("start Provisioning", "Provisioning:null", "clear"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zeroTouchClearsQueueAndFinishes() throws Exception {
        run("{'zero_touch':{},'other_actions':{}}");
        // OtherActions reports a finish without a start event of its own, right after ZeroTouch
        // and before the queue is cleared.
        assertEquals(Arrays.asList("start ZeroTouch", "ZeroTouch:null", "OtherActions:null", "clear"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directStartsCloneActivityAndMovesOn() throws Exception {
        ComponentName clone = new ComponentName("device.apps.pmbackup",
                "device.apps.pmbackup.direct.HideDirectCloneActivity");
        run("{'direct':{'mode':'client'}}");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(clone, i.getComponent());
        // Mode 'client' is expected as the int extra 0, and 'dpc' as 1 below; a client run carries
        // no path.
        assertEquals(0, i.getIntExtra("mode", -1));
        assertFalse(i.hasExtra("path"));
        assertEquals(Arrays.asList("start DirectClone", "DirectClone:null", "all"), events);

        // A second run in the same test. The intent taken at the earlier getNextStartedActivity
        // call is already consumed, so the next call returns this run's intent.
        run("{'direct':{'mode':'dpc','path':'/sdcard/clone.zip','password':'pw'}}");
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(clone, i.getComponent());
        assertEquals(1, i.getIntExtra("mode", -1));
        assertEquals("/sdcard/clone.zip", i.getStringExtra("path"));
        assertEquals("pw", i.getStringExtra("password"));
        // The flags must be exactly NEW_TASK and CLEAR_TOP, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertEquals("DirectClone:null", events.get(1));
    }
}
