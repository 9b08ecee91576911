/*
 * Keeps two broadcast receivers registered while the service is started: one for the silent
 * install and uninstall actions, one for package added, replaced and removed events. A start
 * intent with startBackground=true is sent back to the service with the flag cleared, so
 * registration happens on that second start. onStartCommand registers the receivers only once and
 * onDestroy unregisters them. A BootConfigurationTask runs on each non-background start when
 * Utils.getDevice() returns 27.
 */
package device.apps.scan2set.startup;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import device.apps.scan2set.util.Utils;

public class StartUpService extends Service {
    private StartUpReceiver mReceiver;
    private PackageChangedReceiver mPackageChangedReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            // Clearing the field lets a later onStartCommand register again instead of skipping on
            // a stale reference.
            mReceiver = null;
        }
        if (mPackageChangedReceiver != null) {
            unregisterReceiver(mPackageChangedReceiver);
            mPackageChangedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, counts as a normal start.
        boolean startBackground = intent != null ? intent.getBooleanExtra("startBackground", false) : false;
        if (startBackground) {
            intent.putExtra("startBackground", false);
            startService(intent);
        } else if (mReceiver == null) {
            mReceiver = new StartUpReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("device.intent.action.SILENT_INSTALL");
            intentFilter.addAction("device.intent.action.SILENT_UNINSTALL");
            registerReceiver(mReceiver, intentFilter);

            IntentFilter intentFilterPackage = new IntentFilter();
            mPackageChangedReceiver = new PackageChangedReceiver();
            // Package broadcasts carry a package: data URI, and a filter without this scheme would
            // not match them.
            intentFilterPackage.addDataScheme("package");
            intentFilterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilterPackage.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilterPackage.addAction(Intent.ACTION_PACKAGE_REMOVED);
            registerReceiver(mPackageChangedReceiver, intentFilterPackage);
        }
        if (!startBackground && Utils.getDevice() == 27) {
            new BootConfigurationTask(this).perform();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
