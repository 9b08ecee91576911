/*
 * Runs the start-up service under Robolectric in two ways. With the device major number property
 * at 27, one test puts boot logo and animation files in the two source folders, starts the service
 * and reads the notification posted under each id: 0 for the logo, 1 and 2 for the animations. It
 * then checks which files reached the destination folder. The other test sends package broadcasts
 * and steps the main looper's clock to see which services start after the delay.
 */
package device.apps.scan2set.startup;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import device.apps.scan2set.HostInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StartUpService: its receivers, and BootConfigurationTask on device 27. */
@RunWith(RobolectricTestRunner.class)
public class StartUpServiceTest {
    private static final String EFS = "/efs/zenith/bootanimation/";
    private static final String OTG = "/storage/usbotg/bootanimation/";
    private static final File DEST = new File("/enterprise/usr/bootanimation");
    private static final File[] DIRS = {new File(EFS), new File(OTG), DEST};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parallel to DIRS: slot i holds what HostInstaller.missing returned for DIRS[i], so tearDown
     * can hand the same value back to HostInstaller.remove.
     */
    private final File[] made = new File[DIRS.length];

    @Before
    public void setUp() {
        for (int i = 0; i < DIRS.length; i++) made[i] = HostInstaller.missing(DIRS[i]);
    }

    @After
    public void tearDown() {
        // Cleared so a later test in the same JVM does not run the device 27 path.
        System.clearProperty("scan2set.device.majorNumber");
        // The files go before the folders because File.delete fails on a directory that still
        // holds entries.
        for (String path : new String[]{EFS + "bootlogo.bmp", EFS + "bootanimation.zip", OTG + "bootanimation.zip",
                DEST + "/bootanimation.zip"}) {
            new File(path).delete();
        }
        for (int i = 0; i < DIRS.length; i++) HostInstaller.remove(DIRS[i], made[i]);
    }

    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    /**
     * Returns {title, text} for the notification with this id, preferring the big-text extra over
     * the plain text. If no notification has this id, getNotification returns null and this
     * throws.
     */
    private String[] notified(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        return new String[]{n.extras.getString(Notification.EXTRA_TITLE),
                String.valueOf(text != null ? text : n.extras.getCharSequence(Notification.EXTRA_TEXT))};
    }

    @Test
    public void onDevice27BootConfigurationCopiesTheBootAnimationsAndNotifiesEachOutcome() throws Exception {
        System.setProperty("scan2set.device.majorNumber", "27");
        write(EFS + "bootlogo.bmp", "BM");
        write(EFS + "bootanimation.zip", "efs");
        write(OTG + "bootanimation.zip", "otg");
        Robolectric.buildService(StartUpService.class).create().startCommand(0, 1);

        // The logo's target is under /sys, which this machine can't have: the copy fails before any check.
        assertEquals("Failed to change the boot logo", notified(0)[0]);
        assertTrue(notified(0)[1].startsWith("Unknown error : /sys/emkit/mdb/splash"));
        // Because the copy failed, the source logo is left where it was.
        assertTrue(new File(EFS + "bootlogo.bmp").exists());
        assertArrayEquals(new String[]{"Boot animation",
                "The boot animation has been changed. (" + EFS + "bootanimation.zip)"}, notified(1));
        assertArrayEquals(new String[]{"Boot animation",
                "The boot animation has been changed. (" + OTG + "bootanimation.zip)"}, notified(2));
        // The destination ends with the OTG bytes and the EFS source is gone, so the EFS animation
        // was handled first and the OTG one was written over it.
        assertFalse(new File(EFS + "bootanimation.zip").exists());
        assertEquals("otg", new String(Files.readAllBytes(new File(DEST, "bootanimation.zip").toPath())));

        // The file must go before the folder, or DEST.delete would fail on a non-empty directory;
        // a plain file then takes DEST's path, so creating the destination directory fails.
        new File(DEST, "bootanimation.zip").delete();
        DEST.delete();
        write(DEST.getPath(), "not a folder");
        Robolectric.buildService(StartUpService.class).create().startCommand(0, 1);
        assertArrayEquals(new String[]{"Failed to change the boot animation",
                "Failed to create the destination directory."}, notified(1));
    }

    @Test
    public void packageAddedOrReplacedStartsTheOemConfigAgentsServiceAfterThreeSeconds() {
        // The service is started first so that its receiver exists when the broadcasts are sent.
        Robolectric.buildService(StartUpService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:device.apps.emkitagent")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.janam.oemconfig")));
        // This package is neither of the two agents, so it must not start anything; the count of 2
        // below checks that.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // 2900 ms is just under the three-second delay, so nothing has started yet; 200 ms more
        // brings the clock to 3100 ms and both starts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(2, started.size());
        assertEquals("device.apps.emkitagent/.EmkitOEMConfigService",
                started.get(0).getComponent().flattenToShortString());
        assertEquals("com.janam.oemconfig/.EmkitOEMConfigService",
                started.get(1).getComponent().flattenToShortString());
        for (Intent intent : started) {
            assertTrue(intent.getBooleanExtra("Apply_Restriction", false));
        }
    }
}
