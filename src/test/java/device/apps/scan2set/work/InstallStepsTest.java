/*
 * Checks the installer and os_upgrade steps by their finished events, dialogs, toasts, deleted or
 * kept files, and the intents and uninstall requests left in Robolectric's shadows. Each test sets
 * installReply and removeReply to choose what the install and remove end with. The success test
 * sets them only after checking the installing dialog, while the failure test sets them before the
 * run.
 */
package device.apps.scan2set.work;

import android.content.ComponentName;
import android.content.Intent;
import android.text.format.Formatter;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static device.apps.scan2set.work.StepHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The installer and os_upgrade steps. */
@RunWith(RobolectricTestRunner.class)
public class InstallStepsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void installerInstallsShowingTheApkThenRemoves() throws Exception {
        File apk = apk(tmp.getRoot(), "com.example.agent", 7);
        run(activity, "{\"installer\":{\"install_action_list\":[{\"action\":\"INSTALL\",\"local_path\":\"" + apk
                + "\",\"delete\":true,\"class_name\":\"com.example.agent.Main\"},"
                + "{\"action\":\"REMOVE\",\"package_name\":\"com.example.old\"}]}}");
        String size = Formatter.formatFileSize(activity, apk.length());
        // Each expected value is matched with a trailing "|". The dialog must hold the installing
        // title, "7.0" and the size formatted from the file length.
        await(() -> latestDialogText().contains("Agent|"));
        assertTrue(latestDialogText(), latestDialogText().contains(activity.getString(R.string.title_installing) + "|")
                && latestDialogText().contains("7.0|") && latestDialogText().contains(size + "|"));
        installReply = "INSTALL_SUCCEEDED";
        removeReply = "DELETE_SUCCEEDED";
        awaitFinished("PackageInstaller:null");
        assertEquals("Success", errorMessage());
        // With "delete":true, the APK is gone after a successful install.
        assertFalse(apk.exists());
        // class_name makes the step start that activity of the installed package with ACTION_RUN.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.agent", "com.example.agent.Main"), started.getComponent());
        assertEquals(Intent.ACTION_RUN, started.getAction());
        // The REMOVE action must have requested an uninstall of com.example.old, and its reply
        // shows as the latest toast.
        assertNotNull(shadowOf(app().getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.old"));
        assertEquals("DELETE_SUCCEEDED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installerFailureShowsFailedAndKeepsTheFile() throws Exception {
        File apk = apk(tmp.getRoot(), "com.example.agent", 7);
        installReply = "INSTALL_FAILED_INVALID_APK: bad";
        run(activity, "{\"installer\":{\"install_action_list\":[{\"action\":\"INSTALL\",\"local_path\":\"" + apk
                + "\",\"delete\":true,\"class_name\":\"com.example.agent.Main\"}]}}");
        awaitFinished("PackageInstaller:Failed");
        assertEquals("Failed", errorMessage());
        // Despite "delete":true, the APK stays after a failed install, and no activity is started.
        assertTrue(apk.exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void osUpgradeStartsTheUpdaterOnlyForAnExistingFile() throws Exception {
        File zip = tmp.newFile("OSUpdate.zip");
        run(activity, "{\"os_upgrade\":{\"local_path\":\"" + zip
                + "\",\"bypass\":true,\"factory_reset\":false,\"scanner_reset\":true}}");
        awaitFinished("OsUpgrade:null");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("device.apps.fotaclient.AutoUpdateActivity", started.getAction());
        // The updater gets the absolute path of the zip, with bypass, factory_reset and
        // scanner_reset as boolean extras.
        assertEquals(zip.getAbsolutePath(), started.getStringExtra("path"));
        assertTrue(started.getBooleanExtra("bypass", false) && started.getBooleanExtra("scanner_reset", false));
        // The default of true makes this check fail if the extra is absent, so factory_reset:false
        // must be sent explicitly.
        assertFalse(started.getBooleanExtra("factory_reset", true));

        finished.clear();
        run(activity, "{\"os_upgrade\":{\"local_path\":\"" + tmp.getRoot() + "/missing.zip\"}}");
        awaitFinished("OsUpgrade:null");
        // A missing file still ends the step with null; it only shows a toast and starts nothing.
        assertEquals("File is not exist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
