/*
 * Installs an APK through a PackageInstaller session, or uninstalls through
 * PackageInstaller.uninstall, and blocks until the system reports back. Both paths give the
 * installer an IntentSender backed by a local IIntentSender stub; its send callback stores the
 * status Intent, and getResult waits on a lock until that happens. The returned string is that
 * Intent's status message extra, or a fallback text when no Intent was obtained. Install streams
 * the file into the session in 32 KB chunks before committing.
 */
package device.apps.scan2set.util;

import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.InstallActionEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class InstallMethod9 {
    private static final String TAG = InstallMethod9.class.getSimpleName();

    public static String installPackage(Context context, InstallActionEntity installEntity) {
        String msg = null;
        if (TextUtils.isEmpty(installEntity.getLocal_path())) {
            return "INVALID_PARAMETER";
        }

        Intent result = null;
        FileInputStream in = null;
        try {
            final File file = new File(installEntity.getLocal_path());
            // The length is read before opening; for a missing file the FileInputStream
            // constructor throws, and the outer catch leaves result null.
            final long length = file.length();
            in = new FileInputStream(file);
            IntentReceiver statusReceiver = new IntentReceiver();
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallerPackageName(context.getPackageName());
            // Adds the grant-all-requested-permissions flag to whatever install flags the params
            // already hold.
            params.installFlags |= PackageManager.INSTALL_GRANT_ALL_REQUESTED_PERMISSIONS;

            final int sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                // The write stream is named after the PackageInstaller class and sized to the full
                // file length.
                try (OutputStream out = session.openWrite(PackageInstaller.class.getSimpleName(), 0, length)) {
                    byte[] buffer = new byte[32768];
                    long remaining = length;
                    while (remaining > 0) {
                        // Each chunk is the smaller of the buffer size and the bytes remaining; a
                        // 70000-byte file is written as 32768, 32768, then 4464 bytes.
                        final int len = (int) (buffer.length < remaining ? buffer.length : remaining);
                        int read = in.read(buffer, 0, len);
                        out.write(buffer, 0, read);
                        remaining = remaining - read;
                    }
                }
                // commit returns before the install finishes; the outcome arrives later through
                // the receiver's sender.
                session.commit(statusReceiver.getIntentSender());
            } catch (Exception e) {
                // The session is already closed here; drop it before reporting the failure
                packageInstaller.abandonSession(sessionId);
                throw e;
            }
            // Reached only after a successful commit, and blocks with no timeout until the status
            // Intent arrives.
            result = statusReceiver.getResult();
        } catch (Exception e) {
            // Any failure, including a session error rethrown by the inner catch, leaves result
            // null, which selects the install_fail text.
            e.printStackTrace();
        } finally {
            // The input stream is opened outside the try-with-resources blocks, so it is closed
            // here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (result != null) {
            // The system's status text is returned for success and failure alike, and it can be
            // null if the extra is absent.
            msg = result.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            String packageName = result.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
            Log.i(TAG, "installPackage: " + msg + " with " + packageName);
        } else {
            msg = context.getString(R.string.install_fail);
        }
        return msg;
    }

    public static String uninstallPackage(Context context, InstallActionEntity installEntity) {
        String msg = null;
        if (TextUtils.isEmpty(installEntity.getPackage_name())) {
            return "INVALID_PARAMETER";
        }

        Intent result = null;
        try {
            final IntentReceiver statusReceiver = new IntentReceiver();
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // The uninstall outcome comes back through the same kind of blocking receiver that
            // install uses.
            packageInstaller.uninstall(installEntity.getPackage_name(), statusReceiver.getIntentSender());
            result = statusReceiver.getResult();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            msg = result.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            String packageName = result.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
            Log.i(TAG, "uninstallPackage: " + msg + " with " + packageName);
        } else {
            // With no status Intent, the fallback text names the requested package.
            msg = "Failed uninstall, Package name : " + installEntity.getPackage_name();
        }
        return msg;
    }

    /**
     * Turns the installer's asynchronous status into a blocking call: send runs on a binder thread
     * while getResult runs on the caller's thread.
     */
    public static class IntentReceiver {
        private final Object mLock = new Object();
        private Intent mResult = null;
        private IIntentSender.Stub mLocalSender = new IIntentSender.Stub() {
            @Override
            public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken, IIntentReceiver finishedReceiver,
                             String requiredPermission, Bundle options) {
                synchronized (mLock) {
                    mResult = intent;
                    mLock.notifyAll();
                }
            }
        };

        public IntentSender getIntentSender() {
            // Every sender built here wraps the same stub, so all of them deliver into this
            // receiver's single mResult.
            return new IntentSender((IIntentSender) mLocalSender);
        }

        public Intent getResult() {
            synchronized (mLock) {
                // Loops until send has stored an Intent, which also covers a result that arrived
                // before the wait began; interrupts are swallowed.
                while (mResult == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                return mResult;
            }
        }
    }
}
