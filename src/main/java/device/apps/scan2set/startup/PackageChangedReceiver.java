/*
 * Starts a listed service when its package is installed or replaced. onReceive takes the package
 * name from the broadcast data. For ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REPLACED it runs every
 * AutoRunClass entry whose package matches, and each match posts a start request to the main
 * thread after 3 seconds. Removal broadcasts and any other action are ignored.
 */
package device.apps.scan2set.startup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

public class PackageChangedReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    private static final String TAG = "Scan2Set." + PackageChangedReceiver.class.getSimpleName();

    /**
     * Both entries start a service with the boolean extra Apply_Restriction set to true; package
     * names are matched exactly, so any other package triggers nothing.
     */
    private final AutoRunClass[] autoRunClasses = new AutoRunClass[]{
            new AutoRunClass("device.apps.emkitagent",
                    "device.apps.emkitagent.EmkitOEMConfigService",
                    AutoRunClass.TYPE_SERVICE)
                    .setIntent(new Intent().putExtra("Apply_Restriction", true)),
            new AutoRunClass("com.janam.oemconfig",
                    "com.janam.oemconfig.EmkitOEMConfigService",
                    AutoRunClass.TYPE_SERVICE)
                    .setIntent(new Intent().putExtra("Apply_Restriction", true))
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For data "package:com.example.app", getSchemeSpecificPart yields "com.example.app"; a
        // broadcast without data or without an action returns early.
        String packageName = (data != null)? data.getSchemeSpecificPart() : null;
        String action = intent.getAction();

        if (action == null || packageName == null) {
            return;
        }
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            for (AutoRunClass autoRunClass : autoRunClasses) {
                if (packageName.equals(autoRunClass.getPackageName())) {
                    autoRunClass.run(context, 3 * 1000);
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // nothing
        }
    }

    private static class AutoRunClass {
        @SuppressWarnings("unused")
        public static final int TYPE_ACTIVITY = 0;
        public static final int TYPE_SERVICE = 1;
        private final String packageName;
        private final ComponentName componentName;
        private final int type;
        /**
         * One Intent per entry, reused across runs; run sets its component each time, and extras
         * put here stay on every start.
         */
        private Intent intent = null;

        public AutoRunClass(@NonNull String packageName, @NonNull String className, int type) {
            this.packageName = packageName;
            this.componentName = new ComponentName(packageName, className);
            this.type = type;
        }

        public String getPackageName() {
            return packageName;
        }

        public AutoRunClass setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        /**
         * A supplied intent is reused, and a new one is created only when none was set. An unknown
         * type leaves runnable null, so nothing is posted. The Handler on the main looper runs
         * startActivity or startService on the main thread after delayMillis, which is 3000 ms
         * here.
         */
        public void run(Context context, int delayMillis) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.setComponent(componentName);
            Runnable runnable = null;
            if (type == TYPE_ACTIVITY) {
                runnable = () -> context.startActivity(intent);
            } else if (type == TYPE_SERVICE) {
                runnable = () -> context.startService(intent);
            }
            if (runnable != null) {
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, delayMillis);
            }
        }
    }
}
