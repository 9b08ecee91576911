/*
 * Drives the wifi_config step through WorkingSet.setupWork and checks the events list it leaves in
 * WorkStepTestBase. run() repeats rounds until the list holds "all" or "clear"; in each round a
 * Runnable plays the access point and the main looper is idled. join() is the usual access point:
 * it connects the shadow only once the last enabled network has the wanted SSID. added() then
 * reads that network's WifiConfiguration back, and the tests compare its fields, the default time
 * zone, the captured clock and Control's private settings.
 */
package device.apps.scan2set.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IAlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import device.apps.scan2set.R;
import device.apps.scan2set.work.WorkStepTestBase;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Control;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

/** The wifi_config step: the network is added and enabled, then the test plays the access point. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest extends WorkStepTestBase {
    /**
     * Saved before any test because the step sets the JVM-wide default zone, which tearDown puts
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private WifiManager wm;
    private ShadowWifiManager wifi;

    @Before
    public void setUp() {
        wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wm);
        // Starts off so the final isWifiEnabled check shows that the step turned Wi-Fi on.
        wm.setWifiEnabled(false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Runs the config; each round the access point answers and the main looper runs, for up to 10 s. */
    private void run(String json, Runnable accessPoint) throws Exception {
        // events belongs to the base class and lives across runs, so it is emptied first;
        // securityTypesSetTheirKeys calls run once per row.
        events.clear();
        WorkingSet.get().setupWork(activity, json);
        // At most 100 rounds of about 100 ms, so roughly 10 s pass before the loop gives up and
        // the assertions run on whatever arrived.
        for (int i = 0; i < 100 && !events.contains("all") && !events.contains("clear"); i++) {
            accessPoint.run();
            // Idling runs what the step posted to the main looper; the sleep gives work on other
            // threads time to move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Joins the network the app enabled, if its SSID is the one given, and says so. */
    private Runnable join(String ssid) {
        return () -> {
            // The pair is the network id and the boolean last passed to enableNetwork; both must
            // show an enabled network before the SSID is compared, and WifiConfiguration keeps the
            // SSID inside double quotes.
            Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
            if (enabled != null && enabled.second
                    && wifi.getWifiConfiguration(enabled.first).SSID.equals("\"" + ssid + "\"")) {
                connected(ssid);
            }
            activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        };
    }

    private void connected(String ssid) {
        // Sets both the connection info (SSID, supplicant COMPLETED) and a connected Wi-Fi active
        // network in the connectivity shadow, so the device reads as joined through either
        // service.
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private WifiConfiguration added() {
        // Throws a NullPointerException if no network was enabled, since getLastEnabledNetwork
        // then returns null.
        return wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
    }

    @Test
    public void enterpriseNetworkWithProxyAndTimeIsAddedAndConnected() throws Exception {
        // The host's alarm service keeps the clock the step sets.
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        // The manager's binder is swapped for a proxy. setTime stores its millisecond argument in
        // clock and returns true without reaching the real service, and every other method is
        // forwarded to the saved one.
        IAlarmManager service = ReflectionHelpers.getField(am, "mService");
        long[] clock = {0};
        ReflectionHelpers.setField(am, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAlarmManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("setTime")) return method.invoke(service, args);
                    clock[0] = (long) args[0];
                    return true;
                }));
        run("{\"wifi_config\":{\"ssid\":\"Lab\",\"security\":\"eap\",\"password\":\"pw\",\"identity\":\"alice\","
                + "\"anonymouse_identity\":\"anon\",\"eap\":\"peap\",\"pa2au\":\"MSCHAPV2\",\"hide\":true,"
                + "\"pr_mode\":\"static\",\"pr_ad\":\"10.1.2.3:99\",\"pr_port\":3128,\"pr_by\":\"*.lan\","
                + "\"dhcp_ntp\":false,\"ntp_addr\":\"ntp.lan\",\"time_zone\":\"Asia/Seoul\",\"local_time\":1700000000000,"
                + "\"internet_access_check\":\"enable\"}}", join("Lab"));

        assertEquals(Arrays.asList("start WifiConfig", "WifiConfig:null", "all"), events);
        WifiConfiguration wc = added();
        assertEquals("\"Lab\"", wc.SSID);
        assertTrue(wc.hiddenSSID);
        assertTrue(wc.allowedKeyManagement.get(KeyMgmt.WPA_EAP));
        assertEquals("alice", wc.enterpriseConfig.getIdentity());
        assertEquals("anon", wc.enterpriseConfig.getAnonymousIdentity());
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, wc.enterpriseConfig.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, wc.enterpriseConfig.getPhase2Method());
        assertEquals("10.1.2.3", wc.getHttpProxy().getHost());
        assertEquals(3128, wc.getHttpProxy().getPort());
        assertEquals("*.lan", wc.getHttpProxy().getExclusionListAsString());
        assertEquals("Asia/Seoul", TimeZone.getDefault().getID());
        assertEquals(1700000000000L, clock[0]);
        Control control = Control.getInstance();
        // Control's fields are private, so reflection reads what dhcp_ntp false, ntp_addr and
        // internet_access_check enable left there.
        assertFalse(ReflectionHelpers.<Boolean>getField(control, "mDhcpNtpServer"));
        assertEquals("ntp.lan", ReflectionHelpers.getField(control, "mNtpServer"));
        assertTrue(ReflectionHelpers.<Boolean>getField(control, "mInternetAccessCheck"));
        assertTrue(wm.isWifiEnabled());
        // The network password stays out of the device log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("'pw'")));
    }

    /** Each security type sets its own key management and keys; pac sets a PAC proxy. */
    @Test
    public void securityTypesSetTheirKeys() throws Exception {
        // Each row pairs JSON fields with the expected string: key-management bits, preSharedKey,
        // wepKeys[0], EAP/phase-2 method, then the PAC URL. For example, wpa2 expects bit 1
        // (WPA_PSK) and the password in quotes. Ten hex digits of WEP stay bare, while five
        // characters get quotes. sim with msc gives bits 2 and 3 (WPA_EAP, IEEE8021X) and 4/2
        // (Eap.SIM, Phase2.MSCHAP); -1/0 means no EAP method.
        String[][] table = {
                {"\"security\":\"none\",\"pr_mode\":\"pac\",\"pr_ad\":\"http://pac.lan/p.pac\"",
                        "{0} null null -1/0http://pac.lan/p.pac"},
                {"\"security\":\"wpa2\",\"password\":\"secret12\"", "{1} \"secret12\" null -1/0"},
                {"\"security\":\"wep\",\"password\":\"0123456789\"", "{0} null 0123456789 -1/0"},
                {"\"security\":\"wep\",\"password\":\"abcde\"", "{0} null \"abcde\" -1/0"},
                {"\"security\":\"802\",\"eap\":\"sim\",\"pa2au\":\"msc\"", "{2, 3} null null 4/2"},
        };
        for (int i = 0; i < table.length; i++) {
            // Each row uses its own SSID, n0 to n4, so join only connects the network enabled for
            // this row.
            run("{\"wifi_config\":{\"ssid\":\"n" + i + "\"," + table[i][0] + "}}", join("n" + i));
            WifiConfiguration wc = added();
            assertEquals("\"n" + i + "\"", wc.SSID);
            // The row's JSON is the failure message, which names the row that broke.
            assertEquals(table[i][0], table[i][1], wc.allowedKeyManagement + " " + wc.preSharedKey + " "
                    + wc.wepKeys[0] + " " + wc.enterpriseConfig.getEapMethod() + "/"
                    + wc.enterpriseConfig.getPhase2Method() + wc.getHttpProxy().getPacFileUrl());
        }
    }

    /** The device is on the network already: the system's sticky broadcast answers as the step registers. */
    @Test
    public void networkAlreadyJoinedEndsTheStep() throws Exception {
        // The connection and a sticky broadcast exist before the step starts and the access point
        // does nothing, so only the sticky intent delivered on registration can end the step.
        connected("Lab");
        activity.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        run("{\"wifi_config\":{\"ssid\":\"Lab\",\"security\":\"none\"}}", () -> { });

        assertEquals(Arrays.asList("start WifiConfig", "WifiConfig:null", "all"), events);
    }

    @Test
    public void noConnectionEndsWithWifiFail() throws Exception {
        run("{\"wifi_config\":{\"ssid\":\"Lab\",\"security\":\"none\"}}", () -> {
            activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Each round advances the system clock three minutes with no connection, so the step's
            // wait runs out within a few rounds and it reports json_wifi_fail.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        });

        assertEquals(Arrays.asList("start WifiConfig",
                "WifiConfig:" + activity.getString(R.string.json_wifi_fail), "all"), events);
    }

    @Test
    public void cancelClearsTheQueue() throws Exception {
        // The access point presses cancel on the latest dialog; the expected list shows both
        // queued steps reporting null before "clear".
        run("{\"wifi_config\":{\"ssid\":\"Lab\",\"security\":\"none\"},\"other_actions\":{}}",
                () -> ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick());

        assertEquals(Arrays.asList("start WifiConfig", "WifiConfig:null", "OtherActions:null", "clear"), events);
        assertFalse(WorkingSet.get().isRunning());
    }
}
