/*
 * Installs and launches apps at boot and on request, and runs each job on a private HandlerThread.
 * On boot completed, one message scans the AutoInstall folders on mounted storage and the
 * enterprise path and installs new or version-changed APKs. It then installs a bundled vendor APK,
 * launches the saved auto-run components unless this is the first boot after the preferences were
 * cleared, and can start the factory startup tool. The silent install and uninstall actions carry
 * a path or package name inside a Message to the same handler, where PackageInstaller calls are
 * made blocking through LocalIntentReceiver and the outcome is broadcast back. The static context,
 * PackageManager, NotificationManager and handler are set in onReceive before any message is
 * posted. Every finished handler branch quits the looper, so the next broadcast starts a new
 * thread.
 */
package device.apps.scan2set.startup;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.LauncherLayoutEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.LauncherLayoutSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Does nothing below Android R. Installs, waits and sleeps all run on mHandlerThread, not on the
 * thread that delivers the broadcast.
 */
public class StartUpReceiver extends BroadcastReceiver {
    private static final String TAG = StartUpReceiver.class.getSimpleName();

    /**
     * Destination directory that restoreDatabase passes to fileCopy for each backup file.
     */
    private static final String SETTINGS_DATABASE_PATH = "/data/data/com.android.providers.settings/databases/";
    /**
     * Fixed root scanned for an AutoInstall folder after every removable or internal volume has
     * been tried.
     */
    private static final String ENTERPRISE_STORAGE = "/enterprise/usr";

    /**
     * Preference file holding the first-boot flag read and cleared by isFirstBoot.
     */
    private static final String AUTOINSTALL_PREF = "autoinstall_pref";
    /**
     * Reads as true while unset, so the first isFirstBoot call after the preference data is
     * cleared returns true and stores false.
     */
    private static final String KEY_CHECK_FACTORY_RESET = "check_factory_reset";

    /**
     * Preference file holding one boolean per backup file name, keyed by File.getName().
     */
    private static final String AUTORESTORE_DATABASE_PREF = "autorestore_database_pref";

    /**
     * Millisecond base for all delays; ONE_SEC / 10 gives the 100 ms posting delay used in
     * onReceive.
     */
    private static final int ONE_SEC = (1000);

    // device intent=============================================
    private static final String ACTION_SILENT_INSTALL =
            "device.intent.action.SILENT_INSTALL";
    /**
     * Absolute APK path for ACTION_SILENT_INSTALL; onReceive drops the request when it is absent.
     */
    private static final String EXTRA_PACKAGE_PATH =
            "device.intent.extra.PACKAGE_PATH";
    /**
     * Broadcast after every handled silent install; its extra holds the status message string
     * returned by installPackage.
     */
    private static final String ACTION_SILENT_INSTALL_RESULT =
            "device.intent.action.SILENT_INSTALL_RESULT";
    /**
     * String extra on ACTION_SILENT_INSTALL_RESULT.
     */
    private static final String EXTRA_INSTALL_RESULT =
            "device.intent.extra.SILENT_INSTALL_RESULT";

    /**
     * Silent uninstall request; its EXTRA_PACKAGE_NAME names the package to remove.
     */
    private static final String ACTION_SILENT_UNINSTALL =
            "device.intent.action.SILENT_UNINSTALL";
    /**
     * Used twice: as the package to uninstall, and on install requests as the package to launch
     * afterwards.
     */
    private static final String EXTRA_PACKAGE_NAME =
            "device.intent.extra.PACKAGE_NAME";
    /**
     * Broadcast after every handled silent uninstall, with a boolean result.
     */
    private static final String ACTION_SILENT_UNINSTALL_RESULT =
            "device.intent.action.SILENT_UNINSTALL_RESULT";
    /**
     * Boolean extra, true only when the uninstall status was STATUS_SUCCESS.
     */
    private static final String EXTRA_UNINSTALL_RESULT =
            "device.intent.extra.SILENT_UNINSTALL_RESULT";
    /**
     * When true, installPackageAsManager launches the installed package's launcher activity itself
     * and the MSG_RUN_PACKAGE follow-up is skipped.
     */
    private static final String EXTRA_INSTAALL_AND_START =
            "device.intent.extra.INSTALL_AND_START";
    /**
     * Activity class launched by MSG_RUN_PACKAGE together with EXTRA_PACKAGE_NAME.
     */
    private static final String EXTRA_CLASS_NAME = "device.intent.extra.CLASS_NAME";
    //============================================================

    private static final String FACTORY_TOOLS_STARTUP_PACKAGE_NAME = "device.tools.factory.startup";
    /**
     * Activity started after auto-install when a removable-volume AutoInstall folder held an APK
     * whose package is FACTORY_TOOLS_STARTUP_PACKAGE_NAME.
     */
    private static final String FACTORY_TOOLS_STARTUP_CLASS_NAME = "device.tools.factory.startup.FactoryToolsStartup";

    private static final String PMTOOLS_PACKAGE_NAME = "device.tools";
    private static final String PMTOOLS_STRESS_TEST_CLASS_NAME = PMTOOLS_PACKAGE_NAME + ".stress.StressTest";

    // Z7 zenith package & class
    private static final String ZENITH_PACKAGE = "com.e_zds.zenith";
    /**
     * Activity started after locked boot on one model, once the device is provisioned.
     */
    private static final String ZENITH_CLASS = ZENITH_PACKAGE + ".MainActivity";

    // MSG what
    private final static int MSG_AUTO_INSTALL = 0;
    /**
     * Each MSG_* value is a what code handled by StartUpHandler.handleMessage.
     */
    private final static int MSG_SILENT_INSTALL = 1;
    private final static int MSG_SILENT_UNINSTALL = 2;
    private final static int MSG_RUN_PACKAGE = 3;
    private final static int MSG_Z7_ZENITH_START = 4;

    /**
     * Wait between launch attempts for the ZENITH_CLASS activity: 1 * 1000 = 1000 ms.
     */
    private final static long Z7_ZENITH_RUN_DELAY = 1 * ONE_SEC;

    /**
     * Matches the extension without regard to case, so "Tool.APK" and "tool.apk" are both picked
     * up.
     */
    private final static FilenameFilter ApkFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.toLowerCase().endsWith(".apk");
        }
    };

    /**
     * Case-sensitive prefix match on the name; extensions are not checked.
     */
    private final static FilenameFilter DatabaseFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.startsWith("BackupDatabase");
        }
    };

    /**
     * Plain String comparison of names, so "BackupDatabase10" sorts before "BackupDatabase2".
     */
    public final static Comparator<File> ascSort = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Created lazily on first use and kept in static fields, so later receiver instances in the
     * same process reuse them.
     */
    private static ExtendedShardPreference mAutoInstallPreference = null;
    private static ExtendedShardPreference mAutoDatabaseRestorePreference = null;
    private static ExtendedShardPreference mAutoRunPreference = null;

    /**
     * Overwritten on every onReceive and read from the handler thread afterwards.
     */
    private static Context mContext = null;
    private static PackageManager mPM = null;
    private static NotificationManager mNM = null;

    /**
     * Recreated in onReceive whenever the thread is missing or has quit.
     */
    private static StartUpHandler mHandler = null;
    private static HandlerThread mHandlerThread = null;

    /**
     * Counts MSG_Z7_ZENITH_START attempts on this instance; it is used only to compute a logged
     * delay.
     */
    private int mZenithRunCount = 0;

    /**
     * Registered at locked boot when the device is not yet provisioned, so the launch waits for
     * the provisioning flag to turn non-zero.
     */
    private class ProvisionObserver extends ContentObserver {
        public ProvisionObserver(Handler handler) {
            super(handler);
        }

        /**
         * Ignores changes unless the model matches. On the first change that finds the device
         * provisioned, it unregisters itself and tries the launch. If the launch fails, retries
         * continue through delayed MSG_Z7_ZENITH_START messages.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String sModel = android.os.Build.MODEL;

            // Upper-casing makes the model test case-insensitive.
            if (sModel.toUpperCase().equals("Z7")) {
                boolean bDeviceProvisioned = (Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.DEVICE_PROVISIONED, 0) != 0);
                Log.e(TAG, "ProvisionObserver isDeviceProvision=" + bDeviceProvisioned);
                if (bDeviceProvisioned) {
                    // Unregistered before launching, so later changes to the setting cannot start
                    // the activity again.
                    mContext.getContentResolver().unregisterContentObserver(this);
                    if (!runApplication(ZENITH_PACKAGE, ZENITH_CLASS)) {
                        mHandler.sendEmptyMessageDelayed(MSG_Z7_ZENITH_START,
                                Z7_ZENITH_RUN_DELAY);
                    }
                }
            }
        }
    }

    /**
     * Enables the downgrade install flags on models whose upper-cased name starts with PM, IT or
     * DT; for example "pm85" becomes "PM85" and returns true. A null model returns false.
     */
    private boolean isDowngradeAvailable() {
        String sName = Build.MODEL;
        if (sName != null) {
            sName = sName.toUpperCase();
            return sName.startsWith("PM")
                    || sName.startsWith("IT")
                    || sName.startsWith("DT");
        } else {
            Log.d(TAG, "Model name is null");
            return false;
        }
    }

    /**
     * Maps an installer failure text to a numeric code by the first substring that matches, in the
     * order written, then picks a localized message. For example, "Failure
     * [INSTALL_FAILED_OLDER_SDK]" gives -12 and the generic text with -12 in it. An empty string
     * matches nothing and gives -1024.
     */
    private String makeErrorMessage(String msgFailure) {
        int errorCode;
        String errorMsg = "";

        if (msgFailure.contains("INSTALL_FAILED_ALREADY_EXISTS")) {
            errorCode = -1;
        } else if (msgFailure.contains("INSTALL_FAILED_INVALID_APK")) {
            errorCode = -2;
        } else if (msgFailure.contains("INSTALL_FAILED_INVALID_URI")) {
            errorCode = -3;
        } else if (msgFailure.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
            errorCode = -4;
        } else if (msgFailure.contains("INSTALL_FAILED_DUPLICATE_PACKAGE")) {
            errorCode = -5;
        } else if (msgFailure.contains("INSTALL_FAILED_NO_SHARED_USER")) {
            errorCode = -6;
        } else if (msgFailure.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
            errorCode = -7;
        } else if (msgFailure.contains("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE")) {
            errorCode = -8;
        } else if (msgFailure.contains("INSTALL_FAILED_MISSING_SHARED_LIBRARY")) {
            errorCode = -9;
        } else if (msgFailure.contains("INSTALL_FAILED_REPLACE_COULDNT_DELETE")) {
            errorCode = -10;
        } else if (msgFailure.contains("INSTALL_FAILED_DEXOPT")) {
            errorCode = -11;
        } else if (msgFailure.contains("INSTALL_FAILED_OLDER_SDK")) {
            errorCode = -12;
        } else if (msgFailure.contains("INSTALL_FAILED_CONFLICTING_PROVIDER")) {
            errorCode = -13;
        } else if (msgFailure.contains("INSTALL_FAILED_NEWER_SDK")) {
            errorCode = -14;
        } else if (msgFailure.contains("INSTALL_FAILED_TEST_ONLY")) {
            errorCode = -15;
        } else if (msgFailure.contains("INSTALL_FAILED_CPU_ABI_INCOMPATIBLE")) {
            errorCode = -16;
        } else if (msgFailure.contains("INSTALL_FAILED_MISSING_FEATURE")) {
            errorCode = -17;
        } else if (msgFailure.contains("INSTALL_FAILED_CONTAINER_ERROR")) {
            errorCode = -18;
        } else if (msgFailure.contains("INSTALL_FAILED_INVALID_INSTALL_LOCATION")) {
            errorCode = -19;
        } else if (msgFailure.contains("INSTALL_FAILED_MEDIA_UNAVAILABLE")) {
            errorCode = -20;
        } else if (msgFailure.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT")) {
            errorCode = -21;
        } else if (msgFailure.contains("INSTALL_FAILED_VERIFICATION_FAILURE")) {
            errorCode = -22;
        } else if (msgFailure.contains("INSTALL_FAILED_PACKAGE_CHANGED")) {
            errorCode = -23;
        } else if (msgFailure.contains("INSTALL_FAILED_UID_CHANGED")) {
            errorCode = -24;
        } else if (msgFailure.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
            errorCode = -25;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_NOT_APK")) {
            errorCode = -100;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_BAD_MANIFEST")) {
            errorCode = -101;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION")) {
            errorCode = -102;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_NO_CERTIFICATES")) {
            errorCode = -103;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES")) {
            errorCode = -104;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING")) {
            errorCode = -105;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME")) {
            errorCode = -106;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID")) {
            errorCode = -107;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED")) {
            errorCode = -108;
        } else if (msgFailure.contains("INSTALL_PARSE_FAILED_MANIFEST_EMPTY")) {
            errorCode = -109;
        } else if (msgFailure.contains("INSTALL_FAILED_INTERNAL_ERROR")) {
            errorCode = -110;
        } else if (msgFailure.contains("INSTALL_FAILED_USER_RESTRICTED")) {
            errorCode = -111;
        } else if (msgFailure.contains("INSTALL_FAILED_DUPLICATE_PERMISSION")) {
            errorCode = -112;
        } else if (msgFailure.contains("INSTALL_FAILED_NO_MATCHING_ABIS")) {
            errorCode = -113;
        } else if (msgFailure.contains("INSTALL_FAILED_ABORTED")) {
            errorCode = -115;
        } else {
            errorCode = -1024;
        }

        // Codes -25, -1 and -5 share the already-exists text and -4 gets the storage text; every
        // other code, -1024 included, is formatted into the generic message.
        if (errorCode == -25 || errorCode == -1 || errorCode == -5) {
            errorMsg = mContext.getString(R.string.install_failed_already_exists);
        } else if (errorCode == -4) {
            errorMsg = mContext.getString(R.string.install_failed_insufficient_storage);
        } else {
            errorMsg = mContext.getString(R.string.install_failed_invalid_code, errorCode);
        }
        return errorMsg;
    }

    /**
     * Test-and-set. It returns true once and stores false as it does so, so a second call in the
     * same boot returns false.
     */
    private boolean isFirstBoot() {
        if (mAutoInstallPreference == null) {
            mAutoInstallPreference = new ExtendedShardPreference(mContext, AUTOINSTALL_PREF);
        }
        if (true == mAutoInstallPreference.getValue(KEY_CHECK_FACTORY_RESET, true)) {
            mAutoInstallPreference.put(KEY_CHECK_FACTORY_RESET, false);
            return true;
        }
        return false;
    }

    /**
     * Scans /proc/mounts, where each line is "device mountpoint fstype options ...". The first
     * field starting with "/" and not containing "vold" is returned. For
     * "/dev/block/vold/public:8,1 /mnt/media_rw/ABCD vfat rw,..." the device field is skipped and
     * "/mnt/media_rw/ABCD" is returned. Returns null when nothing matches or reading fails.
     */
    private static String getExternalMediaPath() {
        String path = null;
        File file = new File("/proc/mounts");
        try {
            if (file.exists()) {
                Scanner scan = new Scanner(file);
                while (scan.hasNext()) {
                    String line = scan.nextLine();
                    // Lines mentioning asec are skipped, per the existing note.
                    if (line.toLowerCase(Locale.US).contains("asec")) {//ignore secure area
                        continue;
                    }

                    // Needs "vold", then one of the listed file system names, then "rw" later in
                    // the line; the (?i) flag ignores case.
                    if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                        String[] lines = line.split(" ");
                        for (String lineElement : lines) {
                            if (lineElement.startsWith("/") && !lineElement.toLowerCase(Locale.US).contains("vold")) {
                                path = lineElement;
                                // The scanner is closed before the early return, because the close
                                // after the loop is not reached on this path.
                                scan.close();
                                return path;
                            }
                        }
                    }
                } // end while
                scan.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    } // end getExternalMediaPath

    /**
     * Returns whether an APK for the factory startup package was seen in the folder, not whether
     * any install succeeded. It waits up to about 2 s for the folder: i = 0 to 3 each sleep 500
     * ms, and at i = 4 it gives up and returns false. Any install runs only after a further 500
     * ms.
     */
    private boolean autoInstall(String usbPath) {
        if (null == usbPath || usbPath.isEmpty()) {
            return false;
        }

        boolean bStartTools = false;

        try {
            File FileUsbPath = new File(usbPath);
            int installCount = 0;
            for (int i = 0; i < 5; i++) {
                if (FileUsbPath.isDirectory()) {
                    break;
                }
                if (i == 4) {
                    Log.v(TAG, usbPath + " is not exist.");
                    return false;
                }
                Log.v(TAG, usbPath + " is not found.");
                Thread.sleep(500);
            }
            Thread.sleep(500);
            // If listFiles returns null, Arrays.asList throws NullPointerException, which is
            // caught below, so nothing is installed and false is returned.
            ArrayList<File> apkList = new ArrayList<File>(Arrays.asList(FileUsbPath.listFiles(ApkFileFilter)));
            // Natural File ordering compares paths, so the APKs are installed in file-name order.
            Collections.sort(apkList);
            for (File file : apkList) {
                String packageName = null;
                String apkName = file.getName();
                String apkPath = file.getAbsolutePath();

                // The package name is read from the archive for the factory-tool check and for the
                // result notification's channel and launch intent; it stays null when parsing
                // fails.
                if (mPM != null) {
                    PackageInfo packageInfo = mPM.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        packageName = packageInfo.packageName;
                        if (packageName.equals(FACTORY_TOOLS_STARTUP_PACKAGE_NAME)) {
                            bStartTools = true;
                        }
                    }
                }

                // Only APKs that isInstallableApk approves are counted. Each one's progress
                // notification is replaced by its result under the same id, installCount. Ids
                // restart at 1 on every autoInstall call, so a later folder reuses the earlier
                // ids.
                if (isInstallableApk(apkPath)) {
                    ++installCount;
                    showInstallNotification(installCount, "Auto installing...",
                            apkName, apkPath, null, false);
                    String installResult = installPackage(apkPath, false);
                    showInstallNotification(installCount, "Auto Install",
                            apkName, installResult, packageName, true);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bStartTools;
    } // end autoinstall(String)

    /**
     * Returns false when the file is missing or when an installed package has the same
     * versionCode. A parse failure, a package not yet installed, or any version difference, older
     * included, returns true.
     */
    private boolean isInstallableApk(String apkPath) {
        File apk = new File(apkPath);
        if (!apk.exists()) {
            return false;
        }

        final PackageInfo iPackageInfo = Utils.getPackageInfoOfApk(mContext, apkPath);
        if (iPackageInfo != null) {
            String packageName = iPackageInfo.applicationInfo.packageName;
            final PackageInfo iPackageInstalledInfo = Utils.getPackageInfoFromPackageName(mContext, packageName);
            if (iPackageInstalledInfo != null) {
                return iPackageInfo.versionCode != iPackageInstalledInfo.versionCode;
            }
        }
        return true;
    }

    /**
     * Skipped in GMS mode or when the same version is already installed. Success is judged by the
     * status message containing "INSTALL_SUCCEEDED". On success, LauncherLayoutSetting is given a
     * layout with one app entry at screen 0, cell (0,0), container -101.
     */
    private void installTeamViewer() {
        if (isGmsMode()) {
            return;
        }
        String TEAMVIEWER_APP_PATH = "/vendor/etc/data/TeamViewerQS_new.ap";
        if (!isInstallableApk(TEAMVIEWER_APP_PATH)) {
            return;
        }

        String strInstallResult = installPackage(TEAMVIEWER_APP_PATH, false);
        if (strInstallResult != null && strInstallResult.contains("INSTALL_SUCCEEDED")) {
            LauncherLayoutEntity.App tv = new LauncherLayoutEntity.App();
            tv.setPackageName("com.teamviewer.quicksupport.market");
            tv.setClassName("com.teamviewer.quicksupport.ui.QSActivity");
            tv.setScreen(0);
            tv.setCellX(0);
            tv.setCellY(0);
            tv.setContainer(-101);

            ArrayList<LauncherLayoutEntity.App> apps = new ArrayList<>(Collections.singletonList(tv));
            LauncherLayoutEntity newlayout = new LauncherLayoutEntity();
            newlayout.setApps(apps);
            LauncherLayoutSetting layout = new LauncherLayoutSetting(mContext, newlayout);
            layout.execute();
        }
    }

    /**
     * Reads one byte from the sysfs node; only an ASCII "1" means true. A missing node, an empty
     * read or an IOException gives false.
     */
    private boolean isGmsMode() {
        File file = new File("/sys/emkit/mdb/gmsmode");
        if (file.exists()) {
            boolean result = false;
            try (FileInputStream fis = new FileInputStream(file)) {
                int readlen;
                byte[] data = new byte[1];
                String datastr;
                readlen = fis.read(data, 0, 1);
                if (readlen > 0) {
                    datastr = new String(data, StandardCharsets.US_ASCII);
                    result = datastr.equals("1");
                }
            } catch (IOException ignored) {

            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * All installs in this class go through the PackageInstaller session path; the string returned
     * is the installer's status message or a makeErrorMessage text.
     */
    private String installPackage(String packagePath, boolean bMoveToFront) {
        return installPackageAsManager(packagePath, bMoveToFront);
    }

    /**
     * The uninstall goes through PackageInstaller and blocks until its result arrives.
     */
    private boolean uninstallPackage(String packageName) {
        return uninstallPackageAsManager(packageName);
    }

    /**
     * Runs "pm install -r -i <own package> <path>" and reads stderr. The last line starting with
     * Failure is mapped through makeErrorMessage, and the last line starting with Error is kept
     * verbatim. With neither, the success string stays; any exception gives the -1024 message.
     */
    @Deprecated
    private String installPackageAsProcess(String packagePath) {
        if (null == packagePath || packagePath.isEmpty()) {
            return "Package path is null";
        }

        String resultString = mContext.getString(R.string.install_succeeded);
        String resultReason = null;

        try {
            ProcessBuilder pb = new ProcessBuilder("pm", "install", "-r", "-i", mContext.getPackageName(),
                    packagePath);
            Process pm = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pm.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Log.v(TAG, line);
                if (line.startsWith("Failure")) {
                    resultReason = line;
                    resultString = makeErrorMessage(resultReason);
                } else if (line.startsWith("Error")) {
                    resultReason = line;
                    resultString = resultReason;
                }

            } // end while
            pm.destroy();
            reader.close();
        } catch (Exception e) {
            resultReason = "";
            resultString = makeErrorMessage(resultReason);
            e.printStackTrace();
        }
        return resultString;
    }  // end installPackageAsProcess()

    /**
     * Returns null when the package has no launch intent; otherwise returns the name of the first
     * activity that resolves that intent.
     */
    private String getLauncherActivityName(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (null == intent) {
            return null;
        }
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        return (null != infos) ? infos.get(0).activityInfo.name : "";
    }

    /**
     * Streams the APK into a full-install session, commits it to a LocalIntentReceiver and blocks
     * until the installer replies. It must not run on the main thread. The returned text is the
     * reply's EXTRA_STATUS_MESSAGE. An IOException anywhere returns the -1024 message instead, and
     * other runtime exceptions reach the caller.
     */
    private String installPackageAsManager(String packagePath,
                                           boolean bMoveToFront) {
        if (null == packagePath || packagePath.isEmpty()) {
            return "Package path is null";
        }

        Log.d(TAG, "installPackage : " + packagePath);
        String failReason = mContext.getString(R.string.install_succeeded);

        FileInputStream in = null;
        try {
            File file = new File(packagePath);
            // The length is read once and serves as both the declared session size and the copy
            // loop's byte budget.
            long sizeBytes = file.length();
            in = new FileInputStream(file);
            final LocalIntentReceiver receiver = new LocalIntentReceiver();
            final PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallerPackageName(mContext.getPackageName());
            // hidden PackageManager install flags
            params.installFlags |= PackageManager.INSTALL_GRANT_ALL_REQUESTED_PERMISSIONS;
            params.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;

            if (isDowngradeAvailable()) {
                params.installFlags |= PackageManager.INSTALL_ALLOW_DOWNGRADE;
                params.installFlags |= PackageManager.INSTALL_REQUEST_DOWNGRADE;
            }

            // If writing or committing throws, the session is abandoned before the exception is
            // rethrown, so no half-written session is left open.
            int sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("PackageInstaller", 0, sizeBytes)) {
                    // Copies in chunks of at most 32768 bytes. A 70000-byte file takes reads of
                    // 32768, 32768 and 4464, bringing sizeBytes to 0.
                    byte[] buffer = new byte[32768];
                    while (sizeBytes > 0) {
                        final long readBytes = (32768 < sizeBytes) ? 32768 : sizeBytes;
                        int b = in.read(buffer, 0, (int) readBytes);
                        out.write(buffer, 0, b);
                        sizeBytes -= b;
                    }
                }
                // commit returns at once; the outcome arrives later through the receiver's
                // IntentSender.
                session.commit(receiver.getIntentSender());
            } catch (Exception e) {
                packageInstaller.abandonSession(sessionId);
                throw e;
            }

            // Blocks the handler thread until the installer calls send on the local stub.
            final Intent intent = receiver.getResult();
            // On request, the installed package's launcher activity is opened in a new task, using
            // the package name the installer reported.
            if (bMoveToFront) {
                final String runApplicationName =
                        intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                String mainActivity = getLauncherActivityName(runApplicationName);
                if (runApplicationName != null && runApplicationName.length() > 0
                        && mainActivity != null && mainActivity.length() > 0) {
                    Intent runIntent = new Intent();
                    runIntent.setClassName(runApplicationName, mainActivity);
                    runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    runIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(runIntent);
                }
            }
            failReason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        } catch (IOException e) {
            failReason = makeErrorMessage("");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.i(TAG, "Install Result : " + failReason);
        return failReason;
    } // end installPackageAsManager(String, boolean)

    /**
     * Runs "pm uninstall <package>" and returns true whenever the process could be started and
     * read. Failure or Error lines on stderr are only logged and do not change the result.
     */
    @Deprecated
    private boolean uninstallPackageAsProcess(String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            try {
                ProcessBuilder pb = new ProcessBuilder("pm", "uninstall", packageName);
                String failReason = "Uninstall succeeded";

                Process pm = pb.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(pm.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.v(TAG, line);

                    if (line.startsWith("Failure")) {
                        failReason = line;

                    } else if (line.startsWith("Error")) {
                        failReason = line;
                    }
                }
                pm.destroy();
                reader.close();
                Log.i(TAG, "Uninstall result : " + failReason);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Blocks until the uninstall outcome arrives. It returns true only for STATUS_SUCCESS; a
     * missing status extra counts as failure. A null or empty name returns false without calling
     * the installer.
     */
    private boolean uninstallPackageAsManager(String packageName) {
        boolean isSuccess = false;

        if (packageName != null && !packageName.isEmpty()) {
            LocalIntentReceiver receiver = new LocalIntentReceiver();
            mContext.getPackageManager().getPackageInstaller().uninstall(packageName,
                    receiver.getIntentSender());
            final Intent result = receiver.getResult();
            final int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            final String statusMessage = result.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i(TAG, "Uninstall result : " + statusMessage);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * Starts the explicit component with ACTION_RUN in a new task. Any exception from
     * startActivity, such as an unknown component, makes it return false, and that false drives
     * the MSG_Z7_ZENITH_START retries.
     */
    private boolean runApplication(String packageName, String className) {
        try {
            Log.v(TAG, "Auto run " + className);
            Intent runIntent = new Intent(Intent.ACTION_RUN);
            runIntent.setComponent(new ComponentName(packageName, className));
            runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            runIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            mContext.startActivity(runIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, className + " was not executed !!!");
            return false;
        }
    }

    /**
     * Each preference entry maps an activity class name (key) to its package name (value). The
     * components are launched in the order getAll returns them, 500 ms apart.
     */
    private void autoRun() {
        if (mAutoRunPreference == null) {
            mAutoRunPreference = new ExtendedShardPreference(mContext, "AUTORUN_PREF");
        }

        Map<String, ?> allAutoRunEntries = mAutoRunPreference.getAll();
        String className = "";
        if (allAutoRunEntries != null) {
            for (Map.Entry<String, ?> entry : allAutoRunEntries.entrySet()) {
                className = entry.getKey();
                // A null value would throw here, because toString is called on it directly.
                runApplication(entry.getValue().toString(), className);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    } // end autoRun

    /**
     * Copies each BackupDatabase file not yet recorded in the preference into the settings
     * database directory, in name order. It returns false on the first failed copy, and true only
     * if at least one file was copied.
     */
    private boolean restoreDatabase(String usbPath) {
        if (null == usbPath || usbPath.isEmpty()) {
            return false;
        }

        File FileUsbPath = new File(usbPath);
        if(!FileUsbPath.isDirectory()){
            return false;
        }

        ArrayList<File> databaseList = new ArrayList<File>(Arrays.asList(FileUsbPath.listFiles(DatabaseFilter)));
        Collections.sort(databaseList, ascSort);
        int restoreCount = 0;
        for (File file : databaseList) {

            // The check also records the name, so each backup file name is processed at most once
            // across boots.
            if (isAlreadyRestoreDatabase(file)) {
                continue;
            }
            if (!fileCopy(file, new File(SETTINGS_DATABASE_PATH))) {
                return false;
            }
            Log.v(TAG, "Backup from " + file.getName());
            restoreCount++;
        }
        if (restoreCount > 0) {
            return true;
        }
        return false;
    } // end restoreDatabase()

    /**
     * Test-and-set keyed by file name: the first call for a name stores true and returns false,
     * and later calls return true.
     */
    private boolean isAlreadyRestoreDatabase(File file) {
        if (mAutoDatabaseRestorePreference == null) {
            mAutoDatabaseRestorePreference = new ExtendedShardPreference(mContext, AUTORESTORE_DATABASE_PREF);
        }
        if (false == mAutoDatabaseRestorePreference.getValue(file.getName(), false)) {
            mAutoDatabaseRestorePreference.put(file.getName(), true);
            return false;
        }
        return true;
    }

    /**
     * A plain file is read whole into memory and written to dest. A directory is copied
     * recursively, child by child, stopping at the first child that fails. Files larger than
     * Integer.MAX_VALUE bytes, short reads and I/O errors return false.
     */
    private boolean fileCopy(File src, File dest) {
        try {
            if (src.isDirectory() == false) {
                InputStream in = new FileInputStream(src);
                long filesize = src.length();
                if (filesize > Integer.MAX_VALUE) {
                    Log.e(TAG, "The size of the file is too large");
                    return false;
                }
                byte[] temp = new byte[(int) filesize];
                int offset = 0;
                int numRead = 0;
                while (offset < temp.length
                        && (numRead = in.read(temp, offset, temp.length - offset)) >= 0) {
                    offset += numRead;
                }
                // Confirm that the file is completely read into the buffer.
                if (offset < temp.length) {
                    throw new IOException("Could not completely read file "
                            + src.getName());
                }

                // dest is recreated, so the write always starts from an empty file.
                if (dest.exists()) {
                    dest.delete();
                    dest.createNewFile();
                } else {
                    dest.createNewFile();
                }

                FileOutputStream out = new FileOutputStream(dest, false);
                out.write(temp);

                in.close();
                out.close();
                Log.v(TAG, "Save to " + src.getAbsolutePath());

            } else {
                if (dest.isDirectory() == false) {
                    dest.mkdir();
                }
                String[] fileList = src.list();
                for (int i = 0; i < fileList.length; i++) {
                    if (!fileCopy(new File(src, fileList[i]), new File(dest, fileList[i]))) {
                        return false;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    } // end fileCopy(File, File)

    /**
     * Sets the system clock to a fixed calendar time in the default zone, but only when that time
     * in epoch seconds fits in an int. If automatic time is on, it then writes AUTO_TIME as 0 and
     * back to 1.
     */
    private void setDefaultTime() {
        Context context = mContext;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Passing null to setDefault clears the JVM's cached default zone, so the next lookup
        // reads the zone again.
        TimeZone.setDefault(null);
        cal.set(2015, 0, 1, 12, 0, 0);

        long when = cal.getTimeInMillis();
        long cur_when = when / 1000;
        final long max_value_for_int = Integer.MAX_VALUE;

        if (cur_when < max_value_for_int) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTime(when);
        }

        boolean time_auto = getAutoTimeState(Settings.Global.AUTO_TIME);
        if (time_auto) {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        }
    } // end setDefaultTime

    /**
     * Any value above 0 counts as enabled; a setting that does not exist reads as false.
     */
    private boolean getAutoTimeState(String strState) {
        boolean isAuto = false;
        Context context = mContext;
        try {
            isAuto = Settings.Global.getInt(context.getContentResolver(), strState) > 0;
        } catch (Settings.SettingNotFoundException snfe) {
        }
        return isAuto;
    } // end getAutoTimeState(String)

    /**
     * The channel id is the package name when one is given, otherwise "Installing", and the title
     * doubles as the channel name. The tap action is the package's launch intent if it has one,
     * otherwise an empty intent when setContentIntent is true. If building or posting fails, the
     * notification id is cancelled.
     */
    private void showInstallNotification(int notificationId,
                                         String title,
                                         String subText,
                                         String message,
                                         String notificationTag,
                                         boolean setContentIntent) {
        try {
            String channelId = "Installing";

            if (null != notificationTag && !notificationTag.isEmpty()) {
                channelId = notificationTag;
            }

            // Creating a channel whose id already exists does not add a second one, so repeated
            // calls per package reuse the same channel.
            NotificationChannel channel =
                    new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId);
            builder.setSmallIcon(R.mipmap.ic_startup)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSubText(subText)
                    .setAutoCancel(setContentIntent);

            Intent launchIntent = null;
            if (null != notificationTag && !notificationTag.isEmpty()) {
                launchIntent = mPM.getLaunchIntentForPackage(notificationTag);
            }

            if (null != launchIntent) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(mContext, 0, launchIntent,
                        PendingIntent.FLAG_IMMUTABLE));
            } else if (setContentIntent) {
                Intent nullIntent = new Intent();
                builder.setContentIntent(PendingIntent.getActivity(mContext, 0,
                        nullIntent, PendingIntent.FLAG_IMMUTABLE));
            }

            mNM.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            mNM.cancel(notificationId);
        }
    } // end showInstallNotification

    /**
     * Lists the candidate roots in order: the path found in /proc/mounts, then every volume path
     * from StorageManager. No duplicates are removed. A volume equal to the
     * internal_storage_prefix resource gets "/0" appended before the AutoInstall folder is added
     * to it.
     */
    private ArrayList<String> getExternalStoragePath() {
        StorageManager stormgr = mContext.getSystemService(StorageManager.class);
        List<VolumeInfo> list = stormgr.getVolumes();
        ArrayList<String> externalStorage = new ArrayList<String>();

        String externalMediaPath = getExternalMediaPath();
        if (null != externalMediaPath) {
            externalStorage.add(externalMediaPath);
        }

        for (int i = 0; i < list.size(); i++) {
            File file = list.get(i).getPath();
            if (file != null) {
                final String strPath = file.getAbsolutePath();
                Log.d(TAG, strPath);
                if (strPath.equals(mContext.getString(R.string.internal_storage_prefix))) {
                    externalStorage.add(strPath + "/0");
                } else {
                    externalStorage.add(strPath);
                }
            }
        }
        return externalStorage;
    } // end getExternalStoragePath()

    /**
     * Only boot completed, locked boot completed and the two silent actions are acted on. Each
     * stores the shared statics first, because the handler thread reads them later.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        mContext = context;
        mPM = context.getPackageManager();
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every handler branch ends with quitSafely, so a thread left by an earlier broadcast may
        // be dead and is replaced here.
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandler = new StartUpHandler(mHandlerThread.getLooper());
        }

        String action = intent.getAction();

        // Any pending auto-install is removed first, so repeated boot broadcasts leave only one
        // scan queued. It runs 100 ms later, and StartUpService is started as well.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            mHandler.removeMessages(MSG_AUTO_INSTALL);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_INSTALL, ONE_SEC / 10);

            Intent startupService = new Intent(context, StartUpService.class);
            context.startService(startupService);

        } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equalsIgnoreCase(action)) {
            // The action is compared without regard to case.
            Log.d(TAG, "ACTION_LOCKED_BOOT_COMPLETED received");
            // On the matching model, a provisioned device gets a launch attempt after 1000 ms;
            // otherwise launching waits for ProvisionObserver.
            if (android.os.Build.MODEL.toUpperCase().equals("Z7")) {
                boolean bDeviceProvisioned = (Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.DEVICE_PROVISIONED, 0) != 0);
                Log.e(TAG, "DEVICE_PROVISIONED=" + bDeviceProvisioned);

                if (bDeviceProvisioned) {
                    mHandler.sendEmptyMessageDelayed(MSG_Z7_ZENITH_START, Z7_ZENITH_RUN_DELAY);
                } else {
                    // new Handler() binds to the looper of the thread running onReceive, so
                    // onChange runs there rather than on mHandlerThread.
                    ProvisionObserver provisionObserver = new ProvisionObserver(new Handler());
                    mContext.getContentResolver().registerContentObserver(
                            Settings.System.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, provisionObserver);
                }
            }
        } else if (ACTION_SILENT_INSTALL.equals(action)) {
            // The launch target and the launch-after-install flag travel in the Bundle, and the
            // APK path travels as msg.obj. A missing path ends the request with no result
            // broadcast.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SILENT_INSTALL;
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_PACKAGE_NAME, intent.getStringExtra(EXTRA_PACKAGE_NAME));
            bundle.putString(EXTRA_CLASS_NAME, intent.getStringExtra(EXTRA_CLASS_NAME));
            bundle.putBoolean(EXTRA_INSTAALL_AND_START, intent.getBooleanExtra(EXTRA_INSTAALL_AND_START, false));

            msg.setData(bundle);
            msg.obj = intent.getStringExtra(EXTRA_PACKAGE_PATH);
            if (msg.obj == null) {
                Log.e(TAG, "Package path is NULL");
                return;
            }
            mHandler.sendMessageDelayed(msg, ONE_SEC / 10);
        } else if (ACTION_SILENT_UNINSTALL.equals(action)) {
            // The package name travels as msg.obj. A missing name ends the request with no result
            // broadcast.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SILENT_UNINSTALL;
            msg.obj = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            if (msg.obj == null) {
                Log.e(TAG, "Package name is NULL");
                return;
            }
            mHandler.sendMessageDelayed(msg, ONE_SEC / 10);
        }
    } // end onReceive(Context, Intent)

    /**
     * Turns the installer's asynchronous IntentSender callback into a blocking call. send stores
     * the intent and wakes waiters under mLock, and getResult waits under the same lock until an
     * intent has been stored.
     */
    private static class LocalIntentReceiver {
        private final Object mLock = new Object();
        private Intent mResult = null;
        private IIntentSender.Stub mLocalSender = new IIntentSender.Stub() {
            @Override
            public void send(int code, Intent intent, String resolvedType,
                             IBinder whitelistToken, IIntentReceiver finishedReceiver,
                             String requiredPermission, Bundle options) {
                synchronized (mLock) {
                    mResult = intent;
                    mLock.notifyAll();
                }

            }
        };

        /**
         * Wraps the local binder stub so PackageInstaller can deliver its result straight into
         * this object.
         */
        public IntentSender getIntentSender() {
            return new IntentSender((IIntentSender) mLocalSender);
        }

        /**
         * Interrupts do not end the wait; only a call to send does.
         */
        public Intent getResult() {
            synchronized (mLock) {
                while (null == mResult) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                return mResult;
            }
        }
    } // end LocalIntentReceiver

    /**
     * Runs on mHandlerThread. Every case ends the looper when it is done, except when it chains a
     * MSG_RUN_PACKAGE message or posts another launch retry.
     */
    private class StartUpHandler extends Handler {
        public StartUpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_INSTALL: { // MSG_AUTO_INSTALL
                    Log.v(TAG, "MSG_AUTO_INSTALL");

                    boolean bStartTools = false;
                    // Removable and internal roots are scanned first; only these set bStartTools.
                    for (String externalStorage : getExternalStoragePath()) {
                        if (autoInstall(externalStorage + "/AutoInstall/")) {
                            bStartTools = true;
                        }
                    }

                    // The result is ignored, so a factory startup APK found only under the
                    // enterprise path does not trigger the tool launch.
                    autoInstall(ENTERPRISE_STORAGE + "/AutoInstall/");

                    // TeamViewer is installed before the auto run entries are started
                    installTeamViewer();

                    // Auto-run is skipped on the first boot after the preferences were cleared,
                    // and this call uses up that first-boot flag.
                    if (!isFirstBoot()) {
                        autoRun();
                    }


                    // The tool starts only after the installs, the bundled APK and the auto-run
                    // launches are done.
                    if (bStartTools) {
                        // run scan2set factory startup
                        runApplication(FACTORY_TOOLS_STARTUP_PACKAGE_NAME,
                                FACTORY_TOOLS_STARTUP_CLASS_NAME);
                    }
                    // quitSafely lets messages already due run, then ends the thread, so the next
                    // onReceive creates a new one.
                    getLooper().quitSafely();
                }
                break;

                case MSG_SILENT_INSTALL: {
                    Log.d(TAG, "MSG_SILENT_INSTALL");
                    // A missing flag reads as false, which allows the delayed launch below.
                    boolean bMoveToFront = msg.getData().getBoolean(EXTRA_INSTAALL_AND_START);
                    String resultMessage = installPackage(msg.obj.toString(), bMoveToFront);
                    Log.v(TAG, "send broadcas result: " + resultMessage);
                    Intent installResultIntent = new Intent(ACTION_SILENT_INSTALL_RESULT);
                    installResultIntent.putExtra(EXTRA_INSTALL_RESULT, resultMessage);
                    mContext.sendBroadcast(installResultIntent);

                    String runApplicationName = msg.getData().getString(EXTRA_PACKAGE_NAME);
                    String runApplicationClass = msg.getData().getString(EXTRA_CLASS_NAME);
                    Log.d(TAG, "run package : " + "pkg : " + runApplicationName + " cls : " + runApplicationClass);

                    // The follow-up launch is posted 2 s later whether or not the install
                    // succeeded, but only when the install did not launch the app itself and both
                    // names are non-empty. Otherwise the looper quits now.
                    if (!bMoveToFront && runApplicationName != null && !runApplicationName.isEmpty() &&
                            runApplicationClass != null && !runApplicationClass.isEmpty()) {
                        Message runAppMsg = obtainMessage();
                        runAppMsg.what = MSG_RUN_PACKAGE;
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_PACKAGE_NAME, runApplicationName);
                        bundle.putString(EXTRA_CLASS_NAME, runApplicationClass);
                        runAppMsg.setData(bundle);

                        sendMessageDelayed(runAppMsg, ONE_SEC * 2);
                    } else {
                        getLooper().quitSafely();
                    }
                }
                break;

                // Starts the named activity with an explicit class and no action, then quits the
                // looper whether or not the names were usable.
                case MSG_RUN_PACKAGE: {
                    String runApplicationName = msg.getData().getString(EXTRA_PACKAGE_NAME);
                    String runApplicationClass = msg.getData().getString(EXTRA_CLASS_NAME);
                    Log.d(TAG, "MSG_RUN_PACKAGE : " + "pkg : " + runApplicationName + " cls : " + runApplicationClass);
                    if (null != runApplicationName && !runApplicationName.isEmpty() &&
                            null != runApplicationClass && !runApplicationClass.isEmpty()) {
                        Intent runIntent = new Intent();
                        runIntent.setClassName(runApplicationName, runApplicationClass);
                        runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        runIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        mContext.startActivity(runIntent);
                    }
                    getLooper().quitSafely();
                }
                break;

                // Retries every 1000 ms with no limit until runApplication succeeds. The delay
                // computed here is only logged; for example, success on the third attempt logs
                // 3000.
                case MSG_Z7_ZENITH_START: {
                    mZenithRunCount++;
                    Log.d(TAG, "MSG_Z7_ZENITH_START run count : " + mZenithRunCount);
                    if (runApplication(ZENITH_PACKAGE, ZENITH_CLASS)) {
                        long delayed = Z7_ZENITH_RUN_DELAY * mZenithRunCount;
                        Log.d(TAG, "MSG_Z7_ZENITH_START run success delay time : " + delayed);
                        getLooper().quitSafely();
                    } else {
                        sendEmptyMessageDelayed(MSG_Z7_ZENITH_START, Z7_ZENITH_RUN_DELAY);
                    }
                }
                break;

                // The broadcast carries only the boolean outcome; the installer's status text is
                // logged inside uninstallPackageAsManager.
                case MSG_SILENT_UNINSTALL: {
                    Log.v(TAG, "MSG_SILENT_UNINSTALL");
                    boolean isSuccess = uninstallPackage(msg.obj.toString());
                    Intent uninstallResultIntent = new Intent(ACTION_SILENT_UNINSTALL_RESULT);
                    uninstallResultIntent.putExtra(EXTRA_UNINSTALL_RESULT, isSuccess);
                    mContext.sendBroadcast(uninstallResultIntent);
                    getLooper().quitSafely();
                }
                break;
            } // end switch (msg.what)
        } // end handleMessage(Message)
    }
}
