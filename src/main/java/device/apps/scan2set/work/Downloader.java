/*
 * Runs a multi-file download described by JSON, as one WorkingSet step. Gson maps the whole JSON
 * onto a DownloaderEntity, and execute skips to the next work if that mapping failed. Otherwise
 * execute checks whether any target file already exists. If one does and Utils.isAmazon() is
 * false, a dialog lets the user skip the step or download anyway; if not, the DownloadFilesTask is
 * added straight away.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.gson.Gson;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkAlertDialog;
import device.apps.scan2set.entity.DownloaderEntity;
import device.apps.scan2set.entity.UrlEntity;
import device.apps.scan2set.task.DownloadFilesTask;
import device.apps.scan2set.util.Utils;

import java.io.File;

import org.json.JSONObject;

public class Downloader extends WorkingBase {
    private static final String TAG = Downloader.class.getName();

    private DownloaderEntity mEntity;

    public Downloader(Context context, JSONObject json) {
        super(context);
        try {
            mEntity = new Gson().fromJson(json.toString(), DownloaderEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        } else if (checkFileExists() && !Utils.isAmazon()) {
            final WorkAlertDialog dialog = new WorkAlertDialog(getContext()).setCancellable(false)
                    .setTitle(R.string.json_show_exsist_file_title)
                    .setMessage(R.string.json_show_exsist_file_content);
            dialog.setNegativeButton(R.string.negative, v -> {
                dialog.dismiss();
                WorkingSet.get().nextWork();
            }).setPositiveButton(R.string.positive, v -> {
                        dialog.dismiss();
                        addTask(new DownloadFilesTask(getContext(), mEntity)
                                .execute(new String[]{TAG}));
                    }
            ).show();
            return true;
        } else {
            addTask(new DownloadFilesTask(getContext(), mEntity).execute(new String[]{TAG}));
            return true;
        }
    }

    /**
     * Works out each entry's destination and returns true if any one of them exists. The file name
     * is guessed from the URL, or for ftp URLs taken from the last segment of the FTP remote path.
     * With no local path the file goes to the public Downloads folder, and a local path that is a
     * directory gets the name appended. For example, ftp remote path "/pub/app.apk" with a folder
     * as local path yields that folder plus "app.apk".
     */
    private boolean checkFileExists() {
        boolean fileExist = false;
        // Does not stop at the first match; every entry is examined.
        for (UrlEntity entity : mEntity.getUrl_list()) {
            String remoteUrl = entity.getRemote_url();
            String localPath = entity.getLocal_path();
            String fileName = URLUtil.guessFileName(remoteUrl, null, null);

            if ("ftp".equals(Uri.parse(remoteUrl).getScheme())) {
                String remotePath = entity.getFtp_info().getRemote_path();
                fileName = Uri.parse(remotePath).getLastPathSegment();
            }

            File destFile;
            // An entry whose file name cannot be worked out is never counted as existing.
            if (!TextUtils.isEmpty(fileName)) {
                if (TextUtils.isEmpty(localPath)) {
                    destFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/" + fileName);
                } else {
                    destFile = new File(localPath);
                    if (destFile.isDirectory()) {
                        destFile = new File(localPath, fileName);
                    }
                }
            } else {
                destFile = null;
            }

            if (destFile != null && destFile.exists()) {
                fileExist = true;
            }
        }

        return fileExist;
    }
}
