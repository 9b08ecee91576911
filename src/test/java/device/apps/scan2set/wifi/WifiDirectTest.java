package device.apps.scan2set.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import device.apps.scan2set.HostInstaller;
import device.apps.scan2set.work.WorkStepTestBase;
import device.apps.scan2set.work.WorkingSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import wifidirect.FilePeer;

/**
 * The wifi_direct step: the test plays the peer's access point (scan result, connection, DHCP server
 * 127.0.0.1) and the peer stand-in serves the file. The task saves under sdcard/Download/Scan2Set
 * relative to the working directory; the test removes what it made there.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest extends WorkStepTestBase {
    private static final String SSID = "DIRECT-ab-Peer";
    private static final File FOLDER = new File("sdcard/Download/Scan2Set");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShadowWifiManager wifi;
    private File made;
    private FilePeer peer;
    private byte[] content;
    /** Rounds (100 ms each) the access point takes to let the network in once the app enabled it. */
    private int association;

    @Before
    public void setUp() throws Exception {
        made = HostInstaller.missing(FOLDER);
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wm);
        ScanResult result = new ScanResult();
        result.SSID = SSID;
        wifi.setScanResults(Collections.singletonList(result));
        content = new byte[5000];
        new Random(1).nextBytes(content);
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        peer = new FilePeer(file, 10000);
    }

    @After
    public void tearDown() {
        peer.close();
        new File(FOLDER, "got.bin").delete();
        new File(FOLDER.getParentFile(), "escape.bin").delete();
        HostInstaller.remove(FOLDER, made);
    }

    /** Runs the step for up to 20 s; the access point lets in the network the app enabled for the peer. */
    private void receive(String fileName) throws Exception {
        events.clear();
        WorkingSet.get().setupWork(activity, "{\"wifi_direct\":{\"ssid\":\"" + SSID + "\",\"port\":"
                + peer.getPort() + ",\"file_name\":\"" + fileName + "\",\"file_size\":" + content.length + "}}");
        for (int i = 0, waited = 0; i < 200 && !events.contains("all"); i++) {
            Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
            if (enabled != null && wifi.getWifiConfiguration(enabled.first).SSID.equals("\"" + SSID + "\"")
                    && waited++ >= association) {
                WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                shadowOf(wm.getConnectionInfo()).setSSID(SSID);
                DhcpInfo dhcp = new DhcpInfo();
                dhcp.serverAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte
                wifi.setDhcpInfo(dhcp);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void fileFromPeerIsSavedAndPeerToldDone() throws Exception {
        receive("got.bin");

        assertEquals(Arrays.asList("start WifiDirect", "WifiDirect:null", "all"), events);
        assertArrayEquals(content, Files.readAllBytes(new File(FOLDER, "got.bin").toPath()));
        assertTrue(peer.isDone(5000));
    }

    @Test
    public void slowAssociationStillGetsTheFile() throws Exception {
        association = 20;
        receive("got.bin");

        assertEquals(Arrays.asList("start WifiDirect", "WifiDirect:null", "all"), events);
    }

    @Test
    public void nameLeavingTheFolderIsRefused() throws Exception {
        // The folder is there, as after an earlier download, so only the name rule keeps the file in.
        FOLDER.mkdirs();
        receive("../escape.bin");

        assertEquals(Arrays.asList("start WifiDirect", "WifiDirect:DOWNLOAD_FAILED", "all"), events);
        assertFalse(new File("sdcard/Download/escape.bin").exists());
        assertFalse(peer.isDone(5000));
    }
}
