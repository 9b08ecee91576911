/*
 * Checks that a qrcode_config step with keep 'true' writes the rest of the configuration to
 * /enterprise/usr/provision.json, without its own key. With keep 'false' it writes nothing, and in
 * both cases the step finishes with a null message.
 */
package device.apps.scan2set.work;

import device.apps.scan2set.HostInstaller;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QrCodeConfigTest extends WorkStepTestBase {

    @Test
    public void keepWritesTheRestToProvisionJson() throws Exception {
        File usr = new File("/enterprise/usr");
        // Taken before mkdirs, so the finally block removes only the folders this test created.
        File made = HostInstaller.missing(usr);
        File out = new File(usr, "provision.json");
        assertFalse(out.exists());
        usr.mkdirs();
        try {
            run("{'qrcode_config':{'keep':'true'},'x':{'y':1}}");
            JSONObject kept = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
            assertEquals(1, kept.getJSONObject("x").getInt("y"));
            assertFalse(kept.has("qrcode_config"));
            assertEquals("QrCodeConfig:null", events.get(1));
            // The file is deleted here so the absence check after the keep 'false' run means
            // something.
            assertTrue(out.delete());

            run("{'qrcode_config':{'keep':'false'},'x':{'y':1}}");
            assertFalse(out.exists());
            assertEquals("QrCodeConfig:null", events.get(1));
        } finally {
            // Runs even when an assertion fails, so no provision.json is left for later tests.
            out.delete();
            HostInstaller.remove(usr, made);
        }
    }
}
