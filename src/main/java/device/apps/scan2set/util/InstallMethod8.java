/*
 * Installs or uninstalls an app by passing a PackageManager method name and its arguments to
 * Utils.invokeInternal, then blocks the caller until an observer callback reports back. Each call
 * creates its own observer, whose lock and done flag hand the callback thread's return code and
 * message to the waiting caller. An install result becomes "INSTALL_SUCCEEDED" or a localized
 * failure text chosen from the message, and "INVALID_PARAMETER" covers an empty path or a thrown
 * call. Uninstall follows the same pattern with a delete observer.
 */
package device.apps.scan2set.util;

import android.app.PackageInstallObserver;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.InstallActionEntity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstallMethod8 {
    private static final String TAG = InstallMethod8.class.getSimpleName();

    public static String installPackage(Context context, InstallActionEntity installEntity) {
        String result;
        // Only the path string is checked here; whether the file exists is not tested before
        // installing.
        if (TextUtils.isEmpty(installEntity.getLocal_path())) {
            return "INVALID_PARAMETER";
        }
        Uri packageUri = Uri.fromFile(new File(installEntity.getLocal_path()));
        InstallObserver installObserver = new InstallObserver();
        // Clears the done flag so that waitForCompletion blocks until onPackageInstalled runs.
        installObserver.reset();
        try {
            // Hidden PackageManager.installPackage(Uri, PackageInstallObserver, int flags, String installer)
            Object[] args = new Object[]{packageUri,
                    installObserver,
                    1314,
                    context.getPackageName()
            };
            // Any exception from the call or from the wait becomes "INVALID_PARAMETER", the same
            // text returned for an empty path.
            Utils.invokeInternal(context.getPackageManager(), "installPackage", args);
            // Waits with no timeout until the install callback fires.
            installObserver.waitForCompletion();
        } catch (Exception e) {
            e.printStackTrace();
            return "INVALID_PARAMETER";
        }

        if (installObserver.mResult == PackageManager.INSTALL_SUCCEEDED) {
            result = "INSTALL_SUCCEEDED";
        } else {
            String message = installObserver.mMessage;
            if (message == null) {
                result = context.getString(R.string.install_fail);
            } else if (message.contains("INSTALL_FAILED_ALREADY_EXISTS")
                    || message.contains("INSTALL_FAILED_DUPLICATE_PACKAGE")
                    || message.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                result = context.getString(R.string.install_failed_already_exists);
            } else if (message.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
                result = context.getString(R.string.install_failed_insufficient_storage);
            } else {
                // Any other failure puts the numeric return code into the formatted invalid-code
                // string.
                result = context.getString(R.string.install_failed_invalid_code, installObserver.mResult);
            }
        }
        Log.i(TAG, "installPackage: " + result + " with " + installObserver.mPackageName);
        return result;
    }

    public static String uninstallPackage(Context context, InstallActionEntity installEntity) {
        String result;
        // Uninstall needs only the package name; the local path is not used.
        if (TextUtils.isEmpty(installEntity.getPackage_name())) {
            return "INVALID_PARAMETER";
        }

        UninstallObserver uninstallObserver = new UninstallObserver();
        uninstallObserver.reset();
        try {
            Object[] args = new Object[]{installEntity.getPackage_name(), uninstallObserver, 0};
            Utils.invokeInternal(context.getPackageManager(), "deletePackage", args);
            uninstallObserver.waitForCompletion();
        } catch (Exception e) {
            e.printStackTrace();
            return "INVALID_PARAMETER";
        }

        if (uninstallObserver.mResult == PackageManager.DELETE_SUCCEEDED) {
            result = "UNINSTALL_SUCCEEDED";
        } else {
            // Every non-success delete code goes through the same invalid-code string that install
            // uses.
            result = context.getString(R.string.install_failed_invalid_code, uninstallObserver.mResult);
        }
        Log.i(TAG, "uninstallPackage: " + result + " with " + uninstallObserver.mPackageName);
        return result;
    }

    /**
     * The callback runs on another thread and writes the plain fields inside mDone's monitor.
     * waitForCompletion acquires that monitor, so the caller sees those writes once it returns.
     */
    public static class InstallObserver extends PackageInstallObserver {
        private final AtomicBoolean mDone = new AtomicBoolean();
        String mPackageName;
        int mResult;
        String mMessage;

        void reset() {
            synchronized (mDone) {
                mDone.set(false);
            }
        }

        void waitForCompletion() {
            synchronized (mDone) {
                // The loop guards against spurious wakeups, and it does not wait at all if the
                // callback already set the flag before the wait began.
                while (!mDone.get()) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        @Override
        public void onPackageInstalled(String packageName, int returnCode,
                                       String msg, Bundle extras) {
            synchronized (mDone) {
                // The result fields are set before the flag and notifyAll, all under the lock, so
                // a woken waiter reads a complete result.
                mPackageName = packageName;
                mResult = returnCode;
                mMessage = msg;
                mDone.set(true);
                mDone.notifyAll();
            }
        }

    }

    /**
     * Uses the same handshake as InstallObserver but has no message field. It extends the binder
     * stub so it can be passed to the package manager.
     */
    public static class UninstallObserver extends IPackageDeleteObserver.Stub {
        private final AtomicBoolean mDone = new AtomicBoolean();
        String mPackageName;
        int mResult;

        void reset() {
            synchronized (mDone) {
                mDone.set(false);
            }
        }

        void waitForCompletion() {
            synchronized (mDone) {
                while (!mDone.get()) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            synchronized (mDone) {
                mPackageName = packageName;
                mResult = returnCode;
                mDone.set(true);
                mDone.notifyAll();
            }
        }
    }
}
