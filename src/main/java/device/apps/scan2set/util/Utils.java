package device.apps.scan2set.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import device.apps.scan2set.util.multiqr.MultiQRItem;
import device.apps.scan2set.work.CertInstall;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Information;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    // Intent extras read by MainActivity
    public static final String SCAN2SET_CONFIG = "device.apps.scan2set.extra.SCAN2SET_CONFIG";
    public static final String EM_APK_URL = "device.apps.scan2set.extra.EM_APK_URL";
    public static final String EM_APK_VERSION = "device.apps.scan2set.extra.EM_APK_VERSION";
    public static final String EM_CONFIG_FILE = "device.apps.scan2set.extra.EM_CONFIG_FILE";
    public static final String EM_CONFIG_JSON = "device.apps.scan2set.extra.EM_CONFIG_JSON";

    /** A multi-part code starts with its part letter, its last part letter and this tag. */
    public static final String MULTI_QR_MAGIC_NUMBER = "MQR001";

    private static final String PREF_BOOT_COMPLETE = "BOOT_COMPLETE_FLAG";
    private static final String GMS_PACKAGE_NAME = "com.google.android.gms";

    private static AlertDialog sErrorMsgDialog;

    public static String getMagicNumber(String text) {
        if (text == null) {
            return "";
        }
        return (text.length() > 8) ? text.substring(0, 8) : text;
    }

    public static boolean isDifferentGroup(String codeId, List<MultiQRItem> parts) {
        for (MultiQRItem part : parts) {
            if (!part.getCodeId().equals(codeId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAlreadyScanned(int partLetter, List<MultiQRItem> parts) {
        for (MultiQRItem part : parts) {
            if (part.getCurrentQRNumber() == partLetter) {
                return true;
            }
        }
        return false;
    }

    /** The payload is the 6-bit text form of the UTF-8 configuration JSON. */
    public static void decrypt(Context context, String payload) {
        WorkingSet.get().setupWork(context, decode(payload));
    }

    /** The parts must be in part order; their payloads are joined and then decoded as one. */
    public static String getMergedDecryptionDecodingResult(List<MultiQRItem> parts) {
        StringBuilder payload = new StringBuilder();
        for (MultiQRItem part : parts) {
            payload.append(part.getEncryptedDecodeResult());
        }
        return decode(payload.toString());
    }

    private static String decode(String payload) {
        return new String(CertInstall.decodeCerByB6toB8(payload), StandardCharsets.UTF_8);
    }

    /**
     * Shows one message dialog at a time on the main thread; an empty message shows nothing. A
     * context that is not an activity gets an overlay window.
     */
    public static void showErrorMsgDialog(final Context context, final String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showErrorMsgDialog(context, message));
            return;
        }
        if (isErrorMsgDialogShowing()) {
            sErrorMsgDialog.dismiss();
        }
        sErrorMsgDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        setWindowType(context, sErrorMsgDialog);
        sErrorMsgDialog.show();
    }

    public static boolean isErrorMsgDialogShowing() {
        return sErrorMsgDialog != null && sErrorMsgDialog.isShowing();
    }

    public static AlertDialog getErrorMsgDialog() {
        return sErrorMsgDialog;
    }

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        setWindowType(context, dialog);
        return dialog;
    }

    private static void setWindowType(Context context, android.app.Dialog dialog) {
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    /** Callable from any thread; shown with the application context. */
    public static void showToast(final String message) {
        final Context context = ActivityThread.currentApplication();
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /** Start is enabled once BootReceiver has seen boot complete with MainActivity enabled. */
    public static boolean isStartEnable(Context context) {
        return getBootCompleteFlag(context, false);
    }

    public static boolean getBootCompleteFlag(Context context, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_BOOT_COMPLETE, defValue);
    }

    public static void setBootCompleteFlag(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_BOOT_COMPLETE, value).commit();
    }

    public static void setEnabledMobileDataForProvisioning(Context context, boolean enable) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.setDataEnabled(enable);
        } catch (Exception e) {
            Log.e(TAG, "setEnabledMobileDataForProvisioning : " + e);
        }
    }

    /** The scan engine is named in the part number as a separate "1D" or "2D" code. */
    private static String getScannerType() {
        String partNumber = String.valueOf(Information.getInstance().getPartNumber());
        Matcher matcher = Pattern.compile("\\b([12]D)\\b").matcher(partNumber.toUpperCase(Locale.ROOT));
        return matcher.find() ? matcher.group(1) : null;
    }

    public static boolean hasScanner() {
        return getScannerType() != null;
    }

    public static boolean is2DScanner() {
        return "2D".equals(getScannerType());
    }

    /** The device's major number, or -1 when it cannot be read. */
    public static int getDevice() {
        try {
            return Information.getInstance().getMajorNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isJanamSupported() {
        return "Janam".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean hasGmsPackages() {
        return isInstalledPackage(ActivityThread.currentApplication(), GMS_PACKAGE_NAME);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Whether a service of this app with the given simple class name is running. */
    public static boolean isServiceRunning(Context context, String simpleName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(info.service.getPackageName())
                    && info.service.getClassName().endsWith("." + simpleName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTopApplication(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    public static boolean isInstalledPackage(Context context, String packageName) {
        return getPackageInfoFromPackageName(context, packageName) != null;
    }

    public static PackageInfo getPackageInfoFromPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfoOfApk(Context context, String path) {
        return getPackageInfoOfApk(context.getPackageManager(), path);
    }

    /** Null when the file is not a readable APK; label and description load from the path. */
    public static PackageInfo getPackageInfoOfApk(PackageManager pm, String path) {
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return info;
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String readFile(String path) {
        byte[] data = file2Bytes(new File(path));
        return (data == null) ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The file in the same folder whose name matches ignoring case, or null. */
    public static File getFileIgnoreCase(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        File[] files = (file.getParentFile() == null) ? null : file.getParentFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().equalsIgnoreCase(file.getName())) {
                    return f;
                }
            }
        }
        return null;
    }

    public static byte[] file2Bytes(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            Log.e(TAG, "file2Bytes : " + e);
            return null;
        }
    }

    /** Whether the address is a network URL (http, https or ftp) rather than a local path. */
    public static boolean checkUrl(String address) {
        return address != null && address.matches("(?i)(https?|ftp)://.+");
    }

    public static int getWiFiUID() {
        return Process.WIFI_UID;
    }

    /** The CCKM index in the platform's key management names, or -1 when it has none. */
    public static int getWiFiCCKMIndex() {
        return indexOf(WifiConfiguration.KeyMgmt.strings, "CCKM");
    }

    /** The index of the EAP method name (any case) in the platform's names, or -1. */
    public static int getWiFiEapIndex(String name) {
        return indexOf(WifiEnterpriseConfig.Eap.strings, name);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Calls a method by name through reflection; any failure is logged and gives null. */
    public static Object invokeFunction(Object target, String name, Object... args) {
        try {
            return invokeInternal(target, name, args);
        } catch (Exception e) {
            Log.e(TAG, "invokeFunction " + name + " : " + e);
            return null;
        }
    }

    /**
     * Calls the first method of the target's class or a superclass, hidden or not, whose name
     * matches and whose parameters take the args. Throws when none does or the call throws.
     */
    public static Object invokeInternal(Object target, String name, Object[] args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type.isPrimitive()) {
                // The boxed class of a primitive type, from the default value of a one-element array
                type = Array.get(Array.newInstance(type, 1), 0).getClass();
            }
            if ((args[i] == null) ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
