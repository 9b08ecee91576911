/*
 * Sends boot, install and uninstall broadcasts to StartUpReceiver and checks its notifications,
 * package-installer sessions, launcher rows and started activities. APKs are made in a temp
 * storage folder, whose path ShadowVolumesStorageManager.sPath reports, and in
 * /enterprise/usr/AutoInstall, and HostInstaller answers each installer session so the receiver's
 * result path runs. The receiver keeps state in static fields: setUp clears its two preference
 * fields, and tearDown first joins its handler thread so background work ends before files are
 * deleted and the next test starts.
 */
package device.apps.scan2set.startup;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import device.apps.scan2set.HostInstaller;
import device.apps.scan2set.work.LauncherLayoutSettingTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StartUpReceiver: boot auto-install and auto-run, silent install/uninstall, the Z7 start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumesStorageManager.class)
public class StartUpReceiverTest {
    /**
     * The enterprise auto-install folder; setUp creates it when absent and tearDown removes what
     * it made.
     */
    private static final File ENTERPRISE = new File("/enterprise/usr/AutoInstall");
    private final Application app = RuntimeEnvironment.getApplication();
    private File storage;
    private File made;

    @Before
    public void setUp() throws Exception {
        // Both static preference fields start unset in each test.
        ReflectionHelpers.setStaticField(StartUpReceiver.class, "mAutoInstallPreference", null);
        ReflectionHelpers.setStaticField(StartUpReceiver.class, "mAutoRunPreference", null);
        storage = Files.createTempDirectory("storage").toFile();
        new File(storage, "AutoInstall").mkdir();
        made = HostInstaller.missing(ENTERPRISE);
        ENTERPRISE.mkdirs();
        // The storage shadow reports the temp folder, whose AutoInstall subfolder the boot scan
        // reads.
        ShadowVolumesStorageManager.sPath = storage.getPath();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the receiver's background work before its files are deleted.
        awaitHandlerQuit();
        // Restores the shadow's default path for later tests.
        ShadowVolumesStorageManager.sPath = "/storage/emulated";
        for (File f : new File(storage, "AutoInstall").listFiles()) f.delete();
        new File(storage, "AutoInstall").delete();
        storage.delete();
        for (String name : new String[]{"d.apk", "s.apk"}) new File(ENTERPRISE, name).delete();
        HostInstaller.remove(ENTERPRISE, made);
    }

    /**
     * Registers a package with a version code, against which the receiver compares an APK's
     * version.
     */
    private void installed(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The notification says this about this APK. */
    private void assertNotified(int id, String title, String apk, String text) throws Exception {
        // Waits on the title because the same id is reused: first "Auto installing...", later
        // "Auto Install".
        HostInstaller.waitFor(() -> notification(id) != null
                && title.equals(notification(id).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(apk, notification(id).extras.getString(Notification.EXTRA_SUB_TEXT));
        // Checked with endsWith, so only the tail of the text is fixed.
        assertTrue(notification(id).extras.getString(Notification.EXTRA_TEXT).endsWith(text));
    }

    private Intent nextStarted() throws Exception {
        // Polls, as the receiver starts activities from its background work.
        return HostInstaller.await(() -> shadowOf(app).getNextStartedActivity());
    }

    private Intent broadcast(String action) throws Exception {
        // The first broadcast sent with that action, polled for the same reason.
        return HostInstaller.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> action.equals(b.getAction())).findFirst().orElse(null));
    }

    private static void awaitHandlerQuit() throws InterruptedException {
        // The receiver's handler thread, read by reflection; join waits up to 5 s for it to quit
        // and is skipped when none was created.
        HandlerThread thread = ReflectionHelpers.getStaticField(StartUpReceiver.class, "mHandlerThread");
        if (thread != null) thread.join(5000);
    }

    @Test
    public void bootInstallsNewOrOtherVersionApksFromEachStorageAndRunsAutoRunAfterTheFirstBoot() throws Exception {
        File auto = new File(storage, "AutoInstall");
        // a and tools are new, d is version 5 over installed 4, and b matches its installed
        // version 1, so three sessions are expected.
        HostInstaller.apk(auto, "a.apk", "com.example.a", 2);
        HostInstaller.apk(auto, "b.apk", "com.example.b", 1);
        HostInstaller.apk(auto, "tools.apk", "device.tools.factory.startup", 1);
        HostInstaller.apk(ENTERPRISE, "d.apk", "com.example.d", 5);
        installed("com.example.b", 1);
        installed("com.example.d", 4);
        // An auto-run entry keyed by class name with the package as its value.
        app.getSharedPreferences("AUTORUN_PREF", 0).edit().putString("com.example.a.Run", "com.example.a").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot also starts StartUpService.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(s -> s.getComponent().getClassName().equals(StartUpService.class.getName())));
        // b.apk is installed in that version already.
        String[][] installs = {{"a.apk", "com.example.a"}, {"tools.apk", "device.tools.factory.startup"},
                {"d.apk", "com.example.d"}};
        for (int i = 0; i < installs.length; i++) {
            // Notification ids: i=0 gives 1, i=1 gives 2, and i=2, d.apk, gives 1 again.
            int id = (i == 2) ? 1 : i + 1;
            assertNotified(id, "Auto installing...", installs[i][0], installs[i][0]);
            // Session i is answered for that APK's package, in install order.
            HostInstaller.answerSession(i, installs[i][1]);
            assertNotified(id, "Auto Install", installs[i][0], "INSTALL_SUCCEEDED");
        }
        // The factory-tools package installed here has its startup class started with ACTION_RUN.
        Intent tools = nextStarted();
        assertEquals(Intent.ACTION_RUN, tools.getAction());
        assertEquals("device.tools.factory.startup.FactoryToolsStartup", tools.getComponent().getClassName());
        awaitHandlerQuit();
        // The first boot leaves the auto-run entries for the next one.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With no APKs left, the second boot starts the a.apk auto-run entry.
        for (File f : auto.listFiles()) f.delete();
        new File(ENTERPRISE, "d.apk").delete();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent run = nextStarted();
        assertEquals(new ComponentName("com.example.a", "com.example.a.Run"), run.getComponent());
    }

    @Test
    public void bootInstallsTeamViewerFromVendorAndPutsItInTheHotseat() throws Exception {
        // A favorites provider under launcher3's settings authority records each inserted row.
        LauncherLayoutSettingTest.Favorites launcher = Robolectric.buildContentProvider(
                LauncherLayoutSettingTest.Favorites.class).create("com.android.launcher3.settings").get();
        String pkg = "com.teamviewer.quicksupport.market";
        File apk = new File("/vendor/etc/data/TeamViewerQS_new.ap");
        File vendor = HostInstaller.missing(apk.getParentFile());
        apk.getParentFile().mkdirs();
        try {
            HostInstaller.apk(apk.getParentFile(), apk.getName(), pkg, 2);
            installed(pkg, 1); // an older version: the shortcut needs the app in the package manager
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            HostInstaller.answerSession(0, pkg);
            // Waits for the single shortcut row the boot install adds.
            HostInstaller.waitFor(() -> launcher.rows.size() == 1);
            ContentValues row = launcher.rows.get(0);
            assertTrue(row.getAsString("intent").contains("component=" + pkg
                    + "/com.teamviewer.quicksupport.ui.QSActivity"));
            // Container -101 with screen 0 and cell 0,0 is the first hotseat slot.
            assertEquals(-101, (int) row.getAsInteger("container"));
            assertEquals(0, (int) row.getAsInteger("screen"));
            assertEquals(0, (int) row.getAsInteger("cellX"));
            assertEquals(0, (int) row.getAsInteger("cellY"));
        } finally {
            apk.delete();
            HostInstaller.remove(apk.getParentFile(), vendor);
        }
    }

    @Test
    public void silentInstallAndUninstallFromStartUpServiceAnswerWithTheirResults() throws Exception {
        // StartUpService is created before the silent-install broadcasts are sent.
        Robolectric.buildService(StartUpService.class).create().startCommand(0, 1);
        File apk = HostInstaller.apk(ENTERPRISE, "s.apk", "com.example.s", 1);
        ComponentName main = new ComponentName("com.example.s", "com.example.s.Main");
        // The MAIN/LAUNCHER filter makes Main the package's launch activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        for (int i = 0; i < 2; i++) {
            // First install and start the launcher activity, then run the named class 2 s after.
            app.sendBroadcast(new Intent("device.intent.action.SILENT_INSTALL")
                    .putExtra("device.intent.extra.PACKAGE_PATH", apk.getPath())
                    .putExtra("device.intent.extra.PACKAGE_NAME", "com.example.s")
                    .putExtra("device.intent.extra.CLASS_NAME", "com.example.s.Other")
                    .putExtra("device.intent.extra.INSTALL_AND_START", i == 0));
            // Session i is the install sent in this round, answered for com.example.s.
            HostInstaller.answerSession(i, "com.example.s");
            assertEquals("INSTALL_SUCCEEDED", broadcast("device.intent.action.SILENT_INSTALL_RESULT")
                    .getStringExtra("device.intent.extra.SILENT_INSTALL_RESULT"));
            assertEquals(i == 0 ? "com.example.s.Main" : "com.example.s.Other",
                    nextStarted().getComponent().getClassName());
            // Joining and clearing broadcasts lets the next round's broadcast() find only its own
            // result.
            awaitHandlerQuit();
            shadowOf(app).clearBroadcastIntents();
        }

        app.sendBroadcast(new Intent("device.intent.action.SILENT_UNINSTALL")
                .putExtra("device.intent.extra.PACKAGE_NAME", "com.example.s"));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The uninstall answers through the status receiver the installer holds for com.example.s,
        // with STATUS_SUCCESS.
        HostInstaller.answer(HostInstaller.await(() -> shadowOf(installer).getLastUninstalledStatusReceiver(
                "com.example.s")), PackageInstaller.STATUS_SUCCESS, "DELETE_SUCCEEDED", "com.example.s");
        assertTrue(broadcast("device.intent.action.SILENT_UNINSTALL_RESULT")
                .getBooleanExtra("device.intent.extra.SILENT_UNINSTALL_RESULT", false));
    }

    @Test
    public void lockedBootOnZ7StartsZenithOnceTheDeviceIsProvisioned() throws Exception {
        // The model is set to Z7, the case this test covers.
        ShadowBuild.setModel("Z7");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Not yet provisioned, so nothing starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ComponentName zenith = new ComponentName("com.e_zds.zenith", "com.e_zds.zenith.MainActivity");
        assertEquals(zenith, shadowOf(app).getNextStartedActivity().getComponent());

        // Already provisioned: started a second later.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // nextStarted polls because the start comes a second later.
        assertEquals(zenith, nextStarted().getComponent());
    }
}
