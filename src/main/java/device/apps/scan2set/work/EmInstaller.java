/*
 * Installs or updates an agent app from a local path or an http/ftp source, then launches it with
 * a configuration, as one step of a WorkingSet sequence. execute checks isDownloadable and then
 * either downloads the APK with DownloadFilesTask into the Download folder or uses a local path
 * directly. AsyncInstallPkg installs the APK only when isUpdatable finds it newer than the
 * installed agent, and then AsyncRunEmInstall starts the agent activity with the config URL or
 * JSON. When no install is needed and the agent exists, only the launch runs; when the agent is
 * missing and config is given, execute retries once with a built-in remote source. Failure paths
 * show an error dialog and call nextWork(msg); a successful launch finishes MainActivity and
 * clears the work queue when MainActivity.mThis is set, and otherwise calls nextWork.
 */
package device.apps.scan2set.work;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkProgressDialog;
import device.apps.scan2set.entity.DownloaderEntity;
import device.apps.scan2set.entity.FtpInfoEntity;
import device.apps.scan2set.entity.UrlEntity;
import device.apps.scan2set.task.DownloadFilesTask;
import device.apps.scan2set.task.PackageInstallerTask;
import device.apps.scan2set.util.Utils;
import device.sdk.Control;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EmInstaller extends WorkingBase {

    private static final String TAG = EmInstaller.class.getName();

    /**
     * Package name used to read the installed agent's version and to test whether the agent is
     * installed.
     */
    private static final String PMDM_AGENT_PACKAGE_NAME = "ex.dev.tool.eminstaller";
    /**
     * Action of the activity started by runEmInstaller; the two extras below carry the config URL
     * and the config JSON.
     */
    private static final String ACTION_EM_NAME = "ex.dev.tool.eminstller.EMINSTALLER";
    private static final String EXTRA_EM_DOWNLOAD_URL = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_URL";
    private static final String EXTRA_EM_LOCAL_FILE = "ex.dev.tool.eminstaller.EXTRA_LOCAL_FILE";

    /**
     * Keys read by the JSON constructor, one field per key.
     */
    private static final String KEY_EM_APK = "em_apk";
    private static final String KEY_EM_APK_VERSION = "em_apk_version";
    private static final String KEY_EM_CONFIG = "em_config";
    private static final String KEY_EM_CONFIG_JSON = "em_config_json";
    private static final String KEY_SCREEN_TIMEOUT_NEVER = "screen_timeout_never";

    /**
     * Fallback remote source that execute uses when the agent is not installed but a configuration
     * is present.
     */
    private static final String DEFAULT_PMDM_AGENT_URL =
            "https://www.dropbox.com/scl/fi/YOUR_FILE_ID/PMDMAgent.apk?rlkey=YOUR_RLKEY&dl=1";
    /**
     * On-device APK path used by the two-argument constructor when no URL is given; it does not
     * start with http or ftp, so it is installed in place without a download.
     */
    public static final String DEFAULT_PMDM_AGENT = "/enterprise/usr/PMDMAgent.apk";

    /**
     * Downloads are written here, and installAndRunExternalStorage and AsyncInstallPkg look for
     * the APK here.
     */
    private final String DOWNLOAD_PATH = "/storage/emulated/0/Download/";

    /**
     * A value starting with "http" or "ftp" is downloaded; any other value is treated as a local
     * file path.
     */
    private String mEmApkUrl = null;

    /**
     * Version code as text; when it is missing or does not parse, isDownloadable always allows the
     * install.
     */
    private String mEmApkVersion = null;

    private String mEmConfigUrl = null;

    private String mEmConfigJson = null;

    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case turns the flag on.
     */
    private String mScreenTimeoutNever = null;

    /**
     * Set by execute only on the download path, and used to build the downloaded file's path.
     */
    private String mEmApkFileName = null;

    private final Context mContext;

    /**
     * A null or empty URL falls back to DEFAULT_PMDM_AGENT. The version and config URL stay null
     * here, so isDownloadable returns true and the local APK goes through AsyncInstallPkg.
     */
    public EmInstaller(Context context, String emApkUrl, String emConfigJson) {
        super(context);
        mContext = context;

        if (emApkUrl != null && emApkUrl.length() > 0) {
            mEmApkUrl = emApkUrl;
        }else{
            mEmApkUrl = DEFAULT_PMDM_AGENT;
        }

        mEmConfigJson = emConfigJson;
    }

    /**
     * Each key is read in its own try block, so a missing key only leaves that field null and logs
     * an error.
     */
    public EmInstaller(Context context, JSONObject json) {
        super(context);
        mContext = context;

        try {
            mEmApkUrl = json.getString(KEY_EM_APK);
        }catch(JSONException e) {
            Log.e(TAG, "get emApkUrl Fail");
        }

        try {
            mEmApkVersion = json.getString(KEY_EM_APK_VERSION);
        }catch(JSONException e) {
            Log.e(TAG, "get emApkVersion Fail");
        }

        try {
            mEmConfigUrl = json.getString(KEY_EM_CONFIG);
        }catch(JSONException e) {
            Log.e(TAG, "get emConfigUrl Fail");
        }

        try {
            mEmConfigJson = json.getString(KEY_EM_CONFIG_JSON);
        }catch(JSONException e) {
            Log.e(TAG, "get emConfigJson Fail");
        }

        try {
            mScreenTimeoutNever = json.getString(KEY_SCREEN_TIMEOUT_NEVER);
        }catch(JSONException e) {
            Log.e(TAG, "get screenTimeoutNever Fail");
        }

        // URLs pass through maskCredentials before logging; the config JSON is logged as it is.
        Log.e(TAG, "emApkUrl: "+maskCredentials(mEmApkUrl)
                +"\nemApkVersion: "+mEmApkVersion
                +"\nemConfigUrl: "+maskCredentials(mEmConfigUrl)
                +"\nemConfigJson: "+mEmConfigJson
                +"\nscreenTimeoutNever: "+mScreenTimeoutNever +"\n");
    }

    /**
     * Called from AsyncRunEmInstall's background thread. It returns false when neither config JSON
     * nor config URL is set, or when starting the activity throws (for example, when no activity
     * handles the action). Either extra may be null.
     */
    private boolean runEmInstaller() {
        if (!TextUtils.isEmpty(mEmConfigJson) || !TextUtils.isEmpty(mEmConfigUrl)) {
            Intent intent = new Intent(ACTION_EM_NAME);
            try {
                intent.putExtra(EXTRA_EM_DOWNLOAD_URL, mEmConfigUrl);
                intent.putExtra(EXTRA_EM_LOCAL_FILE, mEmConfigJson);
                // FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            Log.d("AAAA", "---------- runEmInstaller ----");
            return true;
        } else {
            return false;
        }
    }

    private String getFileName(String address) {
        if (isGetMethodTypeUrl(address)) {
            address = address.substring(0, address.indexOf("?"));
        }
        return address.substring(address.lastIndexOf("/") + 1);
    }

    private boolean isGetMethodTypeUrl(String address) {
        return address.contains("?");
    }

    // Hides user and password embedded in a URL before it is logged
    private static String maskCredentials(String address) {
        if (address == null) {
            return null;
        }
        return address.replaceAll("//[^/@]*@", "//***@");
    }

    /**
     * Looks up MediaStore rows whose display name matches mEmApkFileName, and starts the install
     * if at least one row exists. The install uses the Download folder path, not the row. The
     * method returns false on every path; the outcome is reported through the task or through
     * nextWork.
     */
    private boolean installAndRunContentResolver(Uri mediaUri) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(mediaUri, new String[]{BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, MediaStore.MediaColumns.DISPLAY_NAME + " like ? ", new String[]{mEmApkFileName}, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                AsyncInstallPkg task = new AsyncInstallPkg();
                task.execute();
            }
            cursor.close();
        } else {
            String msg = mContext.getString(R.string.download_fail);
            Utils.showErrorMsgDialog(mContext, msg);
            WorkingSet.get().nextWork(msg);
        }
        return false;
    }

    /**
     * Runs after a successful download. The first file whose name contains mEmApkFileName starts
     * the install, which then reads DOWNLOAD_PATH + mEmApkFileName whatever file matched. If the
     * folder cannot be listed (listFiles returns null), the method returns false with no dialog
     * and no nextWork.
     */
    private boolean installAndRunExternalStorage() {
        File downloadPath = new File(DOWNLOAD_PATH);
        File[] files = downloadPath.listFiles();
        if (files == null) {
            return false;
        } else {
            for (File file : files) {
                if (file.getName().contains(mEmApkFileName)) {
                    AsyncInstallPkg task = new AsyncInstallPkg();
                    task.execute();
                    return true;
                }
            }

            String msg = mContext.getString(R.string.download_fail);
            Utils.showErrorMsgDialog(mContext, msg);
            WorkingSet.get().nextWork(msg);
            return false;
        }
    }

    /**
     * Installs the APK on a background thread while an indeterminate progress dialog is shown,
     * then decides from the installer's text result whether to launch the agent.
     */
    private class AsyncInstallPkg extends AsyncTask<Void, Void, String> {

        private WorkProgressDialog progressDialog;
        private String apk;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same http/ftp test as execute: a local source installs from its own path,
            // and a remote one installs from the Download folder.
            if (!mEmApkUrl.startsWith("http") && !mEmApkUrl.startsWith("ftp")) {
                apk = mEmApkUrl;
            } else {
                apk = DOWNLOAD_PATH + mEmApkFileName;
            }
            if(mContext != null) {
                progressDialog = new WorkProgressDialog(mContext);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(R.string.title_installing);
                progressDialog.setMessage(apk);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // When the APK is not newer than the installed agent, the install is skipped and the
            // "already exists" text is returned, which onPostExecute treats as success so the
            // agent is still launched.
            String out = isUpdatable(apk)
                    ? PackageInstallerTask.installPackage(mContext, apk)
                    : mContext.getString(R.string.install_failed_already_exists);
            try {
                // doInBackground returns one second later than needed, so the progress dialog
                // stays up at least one second after the install ends.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            return out;
        }

        @Override
        protected void onPostExecute(String out) {
            super.onPostExecute(out);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // Results are matched by text. Output containing the success string, or equal to the
            // "already exists" string, leads to the launch. The disallow status is replaced with a
            // user-facing message, and any other output is shown as it is.
            if (out.contains(mContext.getString(R.string.install_succeeded))
                    || out.equals(mContext.getString(R.string.install_failed_already_exists))) {
                AsyncRunEmInstall task = new AsyncRunEmInstall();
                task.execute();
            } else if (out.contains(mContext.getString(R.string.status_disallow_install_apps))) {
                String msg = mContext.getString(R.string.disallow_install_apps);
                showMsgWithMainHandler(msg);
            } else {
                showMsgWithMainHandler(out);
            }
        }

        /**
         * Posts to the main looper, so the dialog and nextWork run on the UI thread after the
         * current message has been handled.
         */
        private void showMsgWithMainHandler(final String msg) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Utils.showErrorMsgDialog(mContext, msg);
                    WorkingSet.get().nextWork(msg);
                }
            });
        }
    }

    /**
     * Starts the agent activity off the UI thread. On success it finishes MainActivity and clears
     * the remaining work, or calls nextWork when there is no MainActivity instance; on failure it
     * shows the eminstaller_extra_fail message and advances.
     */
    private class AsyncRunEmInstall extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return runEmInstaller();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                final MainActivity main = MainActivity.mThis;
                if(main != null) {
                    main.finish();
                    WorkingSet.get().clearWork();

                } else {
                    WorkingSet.get().nextWork();
                }

            } else {
                final String msg = mContext.getString(R.string.eminstaller_extra_fail);
                Utils.showErrorMsgDialog(mContext, msg);
                WorkingSet.get().nextWork(msg);
            }
        }
    }

    @Override
    public synchronized boolean execute() {
        // The screen-off timeout is set before any install or launch, and only when
        // screen_timeout_never is "true".
        if(Boolean.parseBoolean(mScreenTimeoutNever)) {
            Control.getInstance().setScreenOffTimeout(-1);
        }

        // A download or install happens only when a source is set and isDownloadable allows it;
        // otherwise the else branch only launches or falls back.
        if (mEmApkUrl != null && !mEmApkUrl.isEmpty() && isDownloadable()) {
            if (mEmApkUrl.startsWith("http") || mEmApkUrl.startsWith("ftp")) {
                mEmApkFileName = getFileName(mEmApkUrl);
                File downloadedFile = new File(DOWNLOAD_PATH + mEmApkFileName);

                Log.e(TAG, "address: "+maskCredentials(mEmApkUrl)+"\nemApkFileName: "+mEmApkFileName+"\ndownloadedFile.getPath(): "+downloadedFile.getPath()+"\n");

                DownloaderEntity download = new DownloaderEntity();
                UrlEntity url = new UrlEntity();

                url.setRemote_url(mEmApkUrl);

                // The ftp test ignores case, while the startsWith checks above are case-sensitive.
                if (mEmApkUrl.toLowerCase().contains("ftp://")) {
                    FtpInfoEntity ftpInfo = new FtpInfoEntity();

                    if (mEmApkUrl.contains("@")) {
                        // the user info ends at the last '@' before the path
                        String[] urlSplit = mEmApkUrl.split("@(?=[^@/]*(/|$))", 2);

                        String userPassword = urlSplit[0].replace("ftp://", "");
                        String ftpUrl = urlSplit[1];

                        String[] userSplit = userPassword.split(":", 2);
                        String user = userSplit[0];
                        String pass = userSplit.length > 1 ? userSplit[1] : null;

                        ftpInfo.setUser(user);
                        ftpInfo.setPass(pass);

                        // "host:2121/dir/a.apk" splits into "host" and "2121/dir/a.apk", so the
                        // port is 2121. Without a ':' the port is left unset. The port is parsed
                        // only when the URL carries user info.
                        String[] urlInfo = ftpUrl.split(":");
                        if (urlInfo.length > 1) {
                            ftpInfo.setPort(Integer.parseInt(urlInfo[1].split("/")[0]));
                        }
                    }

                    // The remote path holds the full URL, including any credentials.
                    ftpInfo.setRemote_path(mEmApkUrl);

                    url.setFtp_info(ftpInfo);
                }

                // The local path must equal DOWNLOAD_PATH + mEmApkFileName, because
                // installAndRunExternalStorage and AsyncInstallPkg look the file up there.
                url.setLocal_path(DOWNLOAD_PATH + mEmApkFileName);

                ArrayList<UrlEntity> urlList = new ArrayList<>();
                urlList.add(url);
                download.setUrl_list(urlList);

                DownloadFilesTask downloadTask = new DownloadFilesTask(mContext, download);
                // On success, any leftover error dialog is dismissed before the file is searched
                // for and installed. On failure, the downloader's response becomes both the dialog
                // text and the nextWork message.
                downloadTask.addListener((success, response) -> {
                    if (success) {
                        if (Utils.isErrorMsgDialogShowing()) {
                            Utils.getErrorMsgDialog().dismiss();
                        }
                        installAndRunExternalStorage();

                    } else {
                        Utils.showErrorMsgDialog(mContext, response);
                        WorkingSet.get().nextWork(response);
                    }
                });
                // The serial executor makes this download queue behind other AsyncTasks on that
                // executor.
                downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "downloadFile");
            } else {
                // Local file
                AsyncInstallPkg task = new AsyncInstallPkg();
                task.execute();
            }

        } else {
            // Reached when no source is set, or when the installed agent's version is at least
            // em_apk_version. An installed agent is then only launched.
            if(Utils.isInstalledPackage(mContext, PMDM_AGENT_PACKAGE_NAME)) {
                AsyncRunEmInstall task = new AsyncRunEmInstall();
                task.execute();

            } else {
                // When no config is given, or when the Utils check below returns true, the method
                // returns true without starting any task.
                if(!TextUtils.isEmpty(mEmConfigJson) || !TextUtils.isEmpty(mEmConfigUrl)){
                    if(!Utils.isAmazon()) {
                        mEmApkUrl = DEFAULT_PMDM_AGENT_URL;
                        return execute();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Check updatable PMDMAgent. (true: updatable, false: cannot update)
     */
    private boolean isUpdatable(String apk) {
        // Compares the installed agent with the APK file. For example, installed 10 and APK 12
        // gives true; APK 10, or an unreadable APK (code -1), gives false; no installed agent
        // gives true. The installed side reads the int versionCode; the APK side uses the long
        // version code from API 28 on.
        PackageInfo localInfo = Utils.getPackageInfoFromPackageName(mContext, PMDM_AGENT_PACKAGE_NAME);
        if(localInfo != null) {
            long apkVerCode = -1L;
            if(apk != null && !apk.isEmpty()) {
                PackageInfo remoteInfo = Utils.getPackageInfoOfApk(mContext, apk);
                if (remoteInfo != null) {
                    apkVerCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? remoteInfo.getLongVersionCode() : remoteInfo.versionCode;
                }
            }

            if(localInfo.versionCode < apkVerCode) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Check downloadable PMDMAgent. (true: downloadable, false; cannot download)
     */
    private boolean isDownloadable(){
        // Compares the installed agent with em_apk_version. For example, installed 10 and "10"
        // gives false; "11" gives true; a missing or unparseable version stays -1 and gives true;
        // no installed agent gives true.
        PackageInfo localInfo = Utils.getPackageInfoFromPackageName(mContext, PMDM_AGENT_PACKAGE_NAME);
        if(localInfo != null) {
            long apkVerCode = -1L;
            if(mEmApkVersion != null && !mEmApkVersion.isEmpty()) {
                try{
                    apkVerCode = Long.parseLong(mEmApkVersion);

                }catch(Exception e){
                    Log.w(TAG, "em_apk_version is invalid. So, The version code of apk is ignored.");
                }
            }

            if(apkVerCode >= 0 && localInfo.versionCode >= apkVerCode) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
