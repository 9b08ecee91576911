/*
 * Drives the cer_install step with a PKCS#12 given by path or inline. It checks the recorded
 * event, the dialog message and the aliases listed from the Android KeyStore. Both tests share one
 * keytool-built store through sStore. The success test also sends an in-memory copy whose "ca"
 * entry is a trusted certificate, and the error test sends bad or missing passwords and a missing
 * file.
 */
package device.apps.scan2set.work;

import android.security.KeyStore;

import device.apps.scan2set.R;
import device.apps.scan2set.ScanTestKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CertInstallTest extends WorkStepTestBase {
    private static final String PASSWORD = "secret1";
    /**
     * Cached for the class, so keytool runs only on the first call of store().
     */
    private static File sStore;

    /** A PKCS#12 made by keytool holding two key pairs, "user" and "ca". */
    private static File store() throws Exception {
        if (sStore == null) {
            File file = File.createTempFile("cert", ".p12");
            // The empty file made by createTempFile is removed, so keytool creates a new store at
            // this path rather than opening an empty one.
            file.delete();
            file.deleteOnExit();
            for (String alias : new String[]{"user", "ca"}) {
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", alias, "-keyalg", "RSA",
                        "-dname", "CN=" + alias, "-validity", "2").inheritIO().start();
                // A nonzero exit from either keytool run fails the test before a partial store is
                // cached.
                assertEquals(0, p.waitFor());
            }
            sStore = file;
        }
        return sStore;
    }

    @Test
    public void installsFromPathAndFromP12() throws Exception {
        run("{'cer_install':{'path':'" + store() + "','password':'" + PASSWORD + "','alias':'byPath'}}");
        assertEquals("CertInstall:null", events.get(1));
        assertEquals(activity.getString(R.string.json_cer_install_success, "byPath"), lastDialogMessage());
        assertTrue(Arrays.asList(KeyStore.getInstance().list("USRCERT_", 1010)).contains("byPath"));

        // "ca" becomes a trusted certificate entry, so the inline store also carries a CA.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(store()), PASSWORD.toCharArray());
        Certificate ca = ks.getCertificate("ca");
        // The key entry is removed first because setCertificateEntry refuses an alias that already
        // holds a private key.
        ks.deleteEntry("ca");
        ks.setCertificateEntry("ca", ca);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ks.store(bytes, PASSWORD.toCharArray());

        run("{'cer_install':{'p12':'" + ScanTestKit.b6(bytes.toByteArray()) + "','password':'" + PASSWORD
                + "','alias':'inline'}}");
        assertEquals("CertInstall:null", events.get(1));
        assertEquals(activity.getString(R.string.json_cer_install_success, "inline"), lastDialogMessage());
        assertTrue(Arrays.asList(KeyStore.getInstance().list("USRCERT_", 1010)).contains("inline"));
        // The inline store now carries a trusted certificate, so the alias must appear under the
        // CA prefix as well as the user one.
        assertTrue(Arrays.asList(KeyStore.getInstance().list("CACERT_", 1010)).contains("inline"));
    }

    @Test
    public void errorsEndTheStep() throws Exception {
        run("{'cer_install':{'path':'" + store() + "','password':'wrong','alias':'bad'}}");
        assertEquals("CertInstall:" + activity.getString(R.string.json_cer_password_invalid), events.get(1));

        run("{'cer_install':{'path':'" + store() + "','alias':'bad'}}");
        assertEquals("CertInstall:" + activity.getString(R.string.json_cer_password_null), events.get(1));

        // This run names no alias and points at a file that does not exist; the last check shows
        // the earlier failed runs left no entry for "bad".
        run("{'cer_install':{'path':'" + store() + ".none','password':'" + PASSWORD + "'}}");
        assertEquals("CertInstall:" + activity.getString(R.string.json_cer_invalid_data), events.get(1));
        assertEquals(0, KeyStore.getInstance().list("USRCERT_bad", 1010).length);
    }
}
