/*
 * Copies a boot logo and a boot animation from files under each listed storage root to fixed
 * destination paths, and reports each outcome in a notification. perform visits the roots in array
 * order and, for each root, tries the logo and then the animation. The setters return false when
 * the source never appears and true after a full copy, and they throw StartUpException on a
 * rejected file or an I/O error. The constructor creates the notification channel before any
 * notification is posted.
 */
package device.apps.scan2set.startup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import device.apps.scan2set.R;
import device.apps.scan2set.exception.ErrorCode;
import device.apps.scan2set.exception.StartUpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BootConfigurationTask {
    private static final String TAG = "Scan2Set.StarUp.BootConfig";
    private static final String BOOT_CONFIG_SRC_DIR = "bootanimation/";
    /**
     * Source paths are relative to each root, so "/efs/zenith/" plus this gives
     * "/efs/zenith/bootanimation/bootlogo.bmp".
     */
    private static final String BOOT_LOGO_SRC = BOOT_CONFIG_SRC_DIR + "bootlogo.bmp";
    private static final String BOOT_LOGO_DEST = "/sys/emkit/mdb/splash";
    private static final String BOOT_ANIMATION_SRC = BOOT_CONFIG_SRC_DIR + "bootanimation.zip";
    private static final String BOOT_ANIMATION_DEST_DIR = "/enterprise/usr/bootanimation/";
    private static final String BOOT_ANIMATION_DEST = BOOT_ANIMATION_DEST_DIR + "bootanimation.zip";
    private static final String NOTIFICATION_CHANNEL_ID = "BootConfig";
    /**
     * Roots are checked in this order and share the same destinations, so when both hold a file
     * the second copy overwrites the first. Each path must end with a slash because file names are
     * appended by plain concatenation.
     */
    private static final StorageType[] STORAGE_TYPES = new StorageType[] {
            new StorageType("/efs/zenith/", true),
            new StorageType("/storage/usbotg/", false)
    };
    private final Context mAppContext;
    /**
     * Incremented per notification, so each notification from this instance gets a new id and none
     * replaces another; a new instance starts again at 0.
     */
    private int mNotificationId = 0;

    public BootConfigurationTask(@NonNull Context appContext) {
        mAppContext = appContext.getApplicationContext();
        createNotificationChannel();
    }

    public void perform() {
        for (StorageType type : STORAGE_TYPES) {
            // Logo and animation sit in separate try blocks, so a rejected logo still lets the
            // animation be tried.
            try {
                File logo = new File(type.getPath() + BOOT_LOGO_SRC);
                if (setBootLogo(logo)) {
                    sendNotification(mAppContext.getString(R.string.notification_title_boot_logo),
                            mAppContext.getString(R.string.success_changed_boot_logo) + " ("+ logo.getAbsolutePath() + ")", null);
                    // Deletes only after a successful copy and only for roots flagged for it; a
                    // failed delete is silently ignored and only a success is logged.
                    if (type.isDeletedAfterUse() && logo.delete()) Log.d(TAG, "Deleted " + logo.getAbsolutePath());
                }
            } catch (StartUpException e) {
                e.printStackTrace();
                ErrorCode errorCode = e.getErrorCode();
                // Only UNKNOWN carries its exception text into the notification; for the other
                // codes the resource message stands alone, so detail such as the measured color
                // depth is dropped.
                sendNotification(mAppContext.getString(R.string.fail_changed_boot_logo),
                        errorCode, errorCode == ErrorCode.UNKNOWN ? e.getMessage() : "");
            }

            try {
                File animation = new File(type.getPath() + BOOT_ANIMATION_SRC);
                if (setBootAnimation(animation)) {
                    sendNotification(mAppContext.getString(R.string.notification_title_boot_animation),
                            mAppContext.getString(R.string.success_changed_boot_animation) + " ("+ animation.getAbsolutePath() + ")", null);
                    if (type.isDeletedAfterUse() && animation.delete()) Log.d(TAG, "Deleted " + animation.getAbsolutePath());
                }
            } catch (StartUpException e) {
                e.printStackTrace();
                ErrorCode errorCode = e.getErrorCode();
                sendNotification(mAppContext.getString(R.string.fail_changed_boot_animation),
                        errorCode, errorCode == ErrorCode.UNKNOWN ? e.getMessage() : "");
            }
        }
    }

    private boolean setBootAnimation(@NonNull File src) {
        if (!isExistWaitForMount(src)) {
            return false;
        }

        File destDir = new File(BOOT_ANIMATION_DEST_DIR);
        File dest = new File(BOOT_ANIMATION_DEST);
        // isDirectory is checked first so mkdirs runs only when the directory is absent; if mkdirs
        // fails, or the path is a plain file, the copy is abandoned.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new StartUpException(ErrorCode.FAIL_CREATE_DIR);
        }
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buff = new byte[1024];
            int count;
            while ( (count = fis.read(buff)) > 0 ) {
                fos.write(buff, 0, count);
            }
        } catch (IOException e) {
            throw new StartUpException(ErrorCode.UNKNOWN, e.getMessage());
        }
        return true;
    }

    private boolean setBootLogo(@NonNull File src) {
        if (!isExistWaitForMount(src)) {
            return false;
        }
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(BOOT_LOGO_DEST)) {
            String filePath = src.getAbsolutePath();
            byte[] header = new byte[256];
            // count is the number of header bytes read, up to 256; an empty file gives -1 and
            // leaves the header zeroed, so the signature test rejects it before count is used.
            int count = fis.read(header, 0, 256);
            // BMP files start with the "BM" signature
            if (header[0] != 'B' || header[1] != 'M') {
                throw new StartUpException(ErrorCode.INVALID_IMAGE_FILE);
            }
            // bits per pixel, low byte
            int dept = header[28] & 0xFF;
            if (dept != 8) {
                throw new StartUpException(ErrorCode.INVALID_IMAGE_DEPT, "The image is "+ dept + "-bit color depth");
            }
            // decodeFile returns null when decoding fails, and the resulting NullPointerException
            // is reported as UNKNOWN by the generic catch.
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            int imageShort = bmp.getWidth();
            int imageLong = bmp.getHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)mAppContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getRealMetrics(metrics);
            // Pairing shorter with shorter and longer with longer ignores the current rotation,
            // but the image must be portrait: on a 1080 by 1920 display a 1080x1920 bitmap passes
            // and a 1920x1080 one is rejected.
            int deviceShort = Math.min(metrics.widthPixels,metrics.heightPixels);
            int deviceLong  = Math.max(metrics.widthPixels,metrics.heightPixels);
            if (imageShort != deviceShort || imageLong != deviceLong) {
                throw new StartUpException(ErrorCode.INVALID_IMAGE_SIZE,
                        filePath + " does not match the display size." +
                                "image:{w=" + imageShort + ", h=" + imageLong +"}, " +
                                "device:{w=" + deviceShort + ", h=" + deviceLong +"}");
            }
            // The header bytes already consumed are written first, so the destination receives the
            // whole file byte for byte.
            fos.write(header, 0, count);
            byte[] buff = new byte[1024];
            while ( (count = fis.read(buff, 0, 1024)) > 0 ) {
                fos.write(buff, 0, count);
            }
        } catch (StartUpException e) {
            throw e;
        } catch (Exception e) {
            throw new StartUpException(ErrorCode.UNKNOWN, e.getMessage());
        }
        return true;
    }

    // Waits up to about 2.5 seconds for the file to become available (e.g. storage mount)
    private boolean isExistWaitForMount(@NonNull File file) {
        boolean isExist = true;
        // A file already present returns true with no delay. Otherwise a file that appears by the
        // fifth check returns true, and five misses return false. The sleeps block the calling
        // thread, so with nothing at either root perform waits about 10 seconds over its four
        // lookups. An interrupt escapes as RuntimeException, which perform does not catch.
        for (int i = 0; i < 5 && !file.isFile(); i++) {
            isExist = i != 4;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return isExist;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    mAppContext.getString(R.string.boot_logo_ani_noti_channel_id),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager =
                    mAppContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendNotification(@NonNull String title, ErrorCode errorCode, @Nullable String stringArg) {
        sendNotification(title, mAppContext.getString(errorCode.getMessageResourceId()), stringArg);
    }
    private void sendNotification(@NonNull String title, @NonNull String msg, @Nullable String stringArg) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mAppContext, NOTIFICATION_CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_startup)
                        .setContentTitle(title);

        // With extra detail the text becomes "message : detail" in expandable big-text style; a
        // null or empty detail shows the message alone as ordinary content text.
        if (stringArg != null && !stringArg.isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(msg + " : " + stringArg));

        } else {
            builder.setContentText(msg);
        }
        NotificationManagerCompat.from(mAppContext).notify(mNotificationId++, builder.build());
    }

    private static class StorageType {
        private final String path;
        private final boolean isDeletedAfterUse;

        public StorageType(String path, boolean isDeletedAfterUse) {
            this.path = path;
            this.isDeletedAfterUse = isDeletedAfterUse;
        }

        public String getPath() { return path; }
        public boolean isDeletedAfterUse() { return isDeletedAfterUse; }
    }
}
