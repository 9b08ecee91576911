/*
 * Marks a device as set up through four independent static helpers that share no state. One
 * broadcasts a kill request to a welcome app, and one hides the setup wizard package for the
 * current user. One writes the provisioned and user-setup-complete settings, and one reads the
 * provisioned flag back.
 */
package device.apps.scan2set.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

public class DeviceProvisionUtils {
    private static final String ACTION_KILL_WELCOME = "device.apps.scan2set.action.KILL_WELCOME";
    private static final String PACKAGE_NAME_SETUP_WIZARD = "com.google.android.setupwizard";

    public static void killWelcomeApp(Context context) {
        // The intent carries only an action, so it reaches whatever receivers are registered for
        // that action rather than a named component.
        Intent intent = new Intent(ACTION_KILL_WELCOME);
        context.sendBroadcast(intent);
    }

    public static void killSetupWizard(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            // The lookup only decides whether to hide; a missing package leaves info null, and the
            // method then does nothing.
            info = pm.getApplicationInfo(PACKAGE_NAME_SETUP_WIZARD, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            pm.setApplicationHiddenSettingAsUser(PACKAGE_NAME_SETUP_WIZARD, true, Process.myUserHandle());
        }
    }

    public static void setProvisioningCompleted(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Both flags are set to 1, but isProvisioned reads only the global one.
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1);
    }

    public static boolean isProvisioned(Context context) {
        // An unset value defaults to 0, so a fresh device reads as not provisioned.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) > 0;
    }
}
