package device.apps.scan2set.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of Utils the jobs rest on. The QR formats (encoded code, multi-part merge in part order,
 * other group, repeat) are covered through the scanner and camera tabs (ScannerFragmentTest,
 * CameraFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getFileIgnoreCaseFindsTheFileWhateverTheCaseOfItsName() throws Exception {
        File exact = folder.newFile("provision.json");
        File upper = folder.newFile("6TAP.JSON");
        assertEquals(exact, Utils.getFileIgnoreCase(exact.getPath()));
        assertEquals(upper, Utils.getFileIgnoreCase(new File(folder.getRoot(), "6tap.json").getPath()));
        assertNull(Utils.getFileIgnoreCase(new File(folder.getRoot(), "legacy.json").getPath()));
        assertNull(Utils.getFileIgnoreCase(new File(folder.getRoot(), "missing/provision.json").getPath()));
    }

    @Test
    public void checkUrlTellsNetworkAddressesFromLocalPaths() {
        assertTrue(Utils.checkUrl("http://127.0.0.1/agent.apk"));
        assertFalse(Utils.checkUrl("/sdcard/Download/agent.apk"));
        assertFalse(Utils.checkUrl(null));
    }
}
