/*
 * Installs and removes packages listed in a PackageInstallerEntity on a background thread while a
 * PackageInstallerDialog shows the current action. The static install and uninstall helpers pick
 * InstallMethod8 below Android P and InstallMethod9 from P onward. Each helper returns a status
 * string, which doInBackground searches for success markers. After a successful install, the task
 * can delete the APK file and launch an activity. The overall result goes to WorkingSet in
 * onPostExecute, as in the other tasks.
 */
package device.apps.scan2set.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.PackageInstallerDialog;
import device.apps.scan2set.entity.InstallActionEntity;
import device.apps.scan2set.entity.PackageInstallerEntity;
import device.apps.scan2set.util.InstallMethod8;
import device.apps.scan2set.util.InstallMethod9;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

import java.io.File;
import java.util.List;

public class PackageInstallerTask extends AsyncTask<String, Object, Boolean> {

    private static final String TAG = PackageInstallerTask.class.getSimpleName();
    private Context mContext;
    private final PackageInstallerEntity mEntity;
    private PackageInstallerDialog mAppInstallDialog;

    public PackageInstallerTask(Context context, PackageInstallerEntity entity) {
        this.mContext = context;
        this.mEntity = entity;
    }

    /**
     * Only this path-based overload checks the DISALLOW_INSTALL_APPS restriction. If the
     * restriction is set, it returns the localized restriction message instead of an install
     * status.
     */
    public static String installPackage(Context context, String path) {
        if (!isAllowInstallApps(context)) {
            return context.getString(R.string.status_disallow_install_apps);
        }

        InstallActionEntity actionEntity = new InstallActionEntity();
        actionEntity.setLocal_path(path);
        return installPackage(context, actionEntity);
    }

    /**
     * The returned text is a status string; callers detect success by substring, for example
     * "INSTALL_SUCCEEDED".
     */
    public static String installPackage(Context context, InstallActionEntity actionEntity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return InstallMethod8.installPackage(context, actionEntity);
        } else {
            return InstallMethod9.installPackage(context, actionEntity);
        }
    }

    public static String uninstallPackage(Context context, InstallActionEntity actionEntity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return InstallMethod8.uninstallPackage(context, actionEntity);
        } else {
            return InstallMethod9.uninstallPackage(context, actionEntity);
        }
    }

    @Override
    protected void onPreExecute() {
        mAppInstallDialog = new PackageInstallerDialog(mContext);
        mAppInstallDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        Log.d(TAG, "doInBackground: " + urls[0]);
        if (mEntity == null) {
            return false;
        }
        // Unlike IntentProviderTask, a failing action does not stop the loop. The remaining
        // actions still run and the result just becomes false.
        boolean result = true;

        List<InstallActionEntity> list = mEntity.getInstall_action_list();
        for (InstallActionEntity entity : list) {
            String info = null;
            // Actions other than "INSTALL" and "REMOVE" are skipped and do not affect the result.
            if (entity.getAction().equals("INSTALL")) {
                // Filling in name, version, description and size before publishProgress lets the
                // dialog show them for this APK.
                setMoreInfo(mContext, entity);
                publishProgress(entity);
                info = installPackage(mContext, entity);
                Utils.showToast(info);
                if (!info.contains("INSTALL_SUCCEEDED")) {
                    result = false;
                } else {
                    // The APK file is deleted only after a successful install.
                    if (entity.getDelete()) {
                        File file = new File(entity.getLocal_path());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    if (!TextUtils.isEmpty(entity.getClass_name())) {
                        String clsname = entity.getClass_name();
                        // The package name is taken as everything before the last dot, so
                        // "a.b.Main" launches a.b.Main in package "a.b". A name with no dot, or
                        // only a leading dot, is skipped.
                        int indexLastDot = clsname.lastIndexOf('.');
                        if (indexLastDot > 0) {
                            String packageName = clsname.substring(0, clsname.lastIndexOf('.'));
                            Intent in = new Intent(Intent.ACTION_RUN);
                            in.setComponent(new ComponentName(packageName, clsname));
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a Context that may not be an Activity.
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            mContext.startActivity(in);
                        }
                    }
                }
            } else if (entity.getAction().equals("REMOVE")) {
                publishProgress(entity);
                info = uninstallPackage(mContext, entity);
                Utils.showToast(info);
                // Either marker counts as success, since the uninstall status text may use either
                // wording.
                if (!info.contains("UNINSTALL_SUCCEEDED") && !info.contains("DELETE_SUCCEEDED")) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        super.onProgressUpdate(progress);
        Object item = progress[0];
        // Only InstallActionEntity items are forwarded to the dialog; any other progress object is
        // ignored.
        if (item instanceof InstallActionEntity) {
            InstallActionEntity actionEntity = (InstallActionEntity) item;
            mAppInstallDialog.setInstallActionEntity(actionEntity);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mAppInstallDialog.dismiss();

        Utils.showErrorMsgDialog(mContext,result ? "Success" : "Failed");

        String error = result ? null : "Failed";
        WorkingSet.get().nextWork(error);

        mContext = null;
    }

    /**
     * Only fills fields that are still empty, so values supplied in the entity take precedence
     * over those read from the APK. Paths that do not end in ".apk" (checked case-insensitively),
     * or that point to a missing file, are left untouched.
     */
    public static void setMoreInfo(Context activity, InstallActionEntity entity) {
        String local_path = entity.getLocal_path();
        if (local_path == null || !local_path.toLowerCase().endsWith(".apk")) {
            return;
        }

        File file = new File(local_path);
        if (!file.exists()) {
            return;
        }

        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            PackageInfo packageInfo = Utils.getPackageInfoOfApk(pm, local_path);
            if (packageInfo != null) {
                // AppName
                if (TextUtils.isEmpty(entity.getAppName())) {
                    CharSequence appName = packageInfo.applicationInfo.loadLabel(pm);
                    if (appName != null) {
                        entity.setAppName(appName.toString());
                    }
                }

                // Version
                if (TextUtils.isEmpty(entity.getVersion())) {
                    String version = packageInfo.versionName;
                    if (version != null) {
                        entity.setVersion(version);
                    }
                }

                // Description
                if (TextUtils.isEmpty(entity.getDescription())) {
                    CharSequence des = packageInfo.applicationInfo.loadDescription(pm);
                    if (des != null) {
                        entity.setDescription(des.toString());
                    }
                }
            }
        }

        // DownloadSize
        if (entity.getDownloadSize() <= 0) {
            long size = file.length();
            if (size > 0) {
                entity.setDownloadSize(size);
            }
        }
    }

    private static boolean isAllowInstallApps(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A restriction missing from the bundle defaults to false, so installs are allowed.
        boolean disallowInstallApps = userManager.getUserRestrictions().getBoolean(UserManager.DISALLOW_INSTALL_APPS, false);
        return !disallowInstallApps;
    }
}
