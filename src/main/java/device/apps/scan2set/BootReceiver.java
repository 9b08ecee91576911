/*
 * Reacts to system broadcasts and readies an unprovisioned device. On any broadcast where the
 * device is unprovisioned and has a 2D scanner, it starts ProvisionService. On boot completed it
 * syncs MainActivity's enabled state and the boot-complete flag, and on reboot or shutdown it
 * clears that flag. On boot of an unprovisioned device it then opens ProvisionActivity when marker
 * files exist without GMS, and runs EmInstaller when both install files are present.
 * doPostExecution and waitDecoderEnabled handle queued factory and scanner resets, sharing the
 * static mScannerState with a decoder state callback.
 */
package device.apps.scan2set;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import device.apps.scan2set.util.DeviceProvisionUtils;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.EmInstaller;
import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs for every received action before the action is checked, so the provisioning
        // service can be started on shutdown or reboot as well as on boot.
        if (!DeviceProvisionUtils.isProvisioned(context) && Utils.hasScanner() && Utils.is2DScanner()) {
            Intent serviceIntent = new Intent(context, ProvisionService.class);
            serviceIntent.setAction("PROVISION_SERVICE_CREATE");
            serviceIntent.putExtra("FIRST_SCANNER_STATE", true);
            context.startService(serviceIntent);
        }

        // The flag is set only when updateActivation reports MainActivity as shown; otherwise it
        // keeps whatever value reboot or shutdown last left there.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (updateActivation(context))
                Utils.setBootCompleteFlag(context, true);
        } else if (Intent.ACTION_REBOOT.equals(intent.getAction())
                || Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Utils.setBootCompleteFlag(context, false);
        }

        // Provisioning is checked again here because the service started above may already have
        // changed it.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !DeviceProvisionUtils.isProvisioned(context)) {
            // 1. starts ProvisionActivity
            if (!Utils.hasGmsPackages()) {
                // On devices without GMS packages, any one of these three files is enough to open
                // ProvisionActivity; the provision file is looked up ignoring case and may be
                // null.
                File noGoogleFile = new File("/enterprise/usr/6tap.json");
                File legacyFile = new File("/enterprise/usr/legacy.json");
                File provisionFile = Utils.getFileIgnoreCase("/enterprise/usr/provision.json");
                if (noGoogleFile.exists() || legacyFile.exists() || (provisionFile != null && provisionFile.exists())) {
                    startProvisionActivity(context);
                }
            }

            // 2. installs PMDMAgent
            File emInstallFile = new File("/enterprise/usr/Eminstall.json");
            File pmdmAgentFile = new File("/enterprise/usr/PMDMAgent.apk");
            // The installer runs only when the JSON descriptor and the APK are both present.
            if (emInstallFile.exists() && pmdmAgentFile.exists()) {
                executeEmInstallerWork(context, emInstallFile.getAbsolutePath(), pmdmAgentFile.getAbsolutePath());
            }
        }
    }

    /**
     * showAppIcon true selects the ENABLED state: no Janam support, plus a 2D scanner or a camera.
     * The setting is written only when it differs, and DONT_KILL_APP keeps the process alive.
     * Returns whether MainActivity is enabled.
     */
    private boolean updateActivation(Context context) {

        boolean showAppIcon = !Utils.isJanamSupported() && (Utils.is2DScanner() || Utils.hasCamera(context));
        int state = (showAppIcon) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        // A component never changed reports COMPONENT_ENABLED_STATE_DEFAULT, which equals neither
        // target, so the first boot always writes an explicit state.
        if (context.getPackageManager().getComponentEnabledSetting(componentName) != state) {
            context.getPackageManager().setComponentEnabledSetting(componentName, state,
                    PackageManager.DONT_KILL_APP);

            Log.i(TAG, MainActivity.class.getPackage().toString() + " is " +
                    ((showAppIcon) ? "enabled" : "disabled"));
        }

        return showAppIcon;
    }

    /**
     * The factory reset flag is checked first, so at most one of the two queued resets is handled
     * per call. The result is the commit of clearing that flag, or false when neither flag is set.
     */
    private boolean doPostExecution(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("DO_FACTORY_RESET", false)) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android O the reset broadcast is FACTORY_RESET sent to the "android" package.
            // Older releases use MASTER_CLEAR, which keeps external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction("android.intent.action.FACTORY_RESET");
                intent.setPackage("android");
                intent.putExtra("android.intent.extra.REASON", "OS Update");
            } else {
                intent.setAction("android.intent.action.MASTER_CLEAR");
                intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
                intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
            }
            context.sendBroadcast(intent);

            // The flag is cleared only after the broadcast is sent; commit writes synchronously,
            // so the return value reflects whether the clear was saved.
            return prefs.edit().putBoolean("DO_FACTORY_RESET", false).commit();
        } else if (prefs.getBoolean("DO_SCANNER_RESET", false)) {
            // A decoder found disabled (0x00) is enabled first, reset to defaults, and then
            // disabled again, so its earlier mode is restored.
            int scannerMode = ScanManager.getInstance().aDecodeGetDecodeEnable();
            if (scannerMode == 0x00) {
                waitDecoderEnabled(true);
            }

            ScanManager.getInstance().aDecodeSetDefaultAll();

            if (scannerMode == 0x00) {
                waitDecoderEnabled(false);
            }

            return prefs.edit().putBoolean("DO_SCANNER_RESET", false).commit();
        }

        return false;
    }

    /**
     * The shared state is first set to the opposite of the value being waited for: 0x04 when
     * enabling, which waits for 0x02, and 0x02 when disabling, which waits for 0x04. The loop
     * therefore waits until the callback reports the target state.
     */
    private void waitDecoderEnabled(final boolean enable) {
        mScannerState = (enable) ? 0x04 : 0x02;

        DecodeStateCallback stateCallback = new DecodeStateCallback() {
            @Override
            public void onChangedState(int state) {
                mScannerState = state;
            }
        };

        // The enable request is sent before the callback is registered; the loop then polls the
        // state the callback writes.
        ScanManager.getInstance().aDecodeSetDecodeEnable(((enable) ? 0x01 : 0x00));
        ScanManager.getInstance().aRegisterDecodeStateCallback(stateCallback);

        // i steps 0, 100 … 2900, so this is at most 30 sleeps of 100 ms, about 3 s, before giving
        // up; interrupts are ignored and the wait simply continues.
        for (int i = 0; i < 3000 && ((enable) ? mScannerState != 0x02 : mScannerState != 0x04); i += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // The callback is unregistered whether the target state arrived or the wait timed out.
        ScanManager.getInstance().aUnregisterDecodeStateCallback(stateCallback);
    }

    private static void startProvisionActivity(Context context) {
        Intent intent = new Intent(context, ProvisionActivity.class);
        intent.setAction("action_provision_for_aosp");
        // A receiver's context is not an Activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Deprecated
    private static void executeEmInstallerWork(Context context,
                                               String emInstallPath, String pmdmAgentPath) {
        // The installer's progress dialog is an AppCompat one: a receiver's context has no such theme.
        new EmInstaller(new ContextThemeWrapper(context, R.style.AppTheme), pmdmAgentPath, emInstallPath).execute();
    }

    /**
     * Static state written by the decoder state callback and polled by waitDecoderEnabled's loop.
     */
    private static int mScannerState;
}
