/*
 * Builds a single-file download request from flat JSON keys and runs it as one WorkingSet step.
 * The constructor copies the address and local path into a UrlEntity, and the FTP port, user,
 * password and remote file path into its FtpInfoEntity; missing keys stay unset. execute skips
 * work with no usable URL scheme, asks before overwriting an existing local file, and otherwise
 * starts a DownloadFilesTask over the one-element list.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.net.Uri;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkAlertDialog;
import device.apps.scan2set.entity.DownloaderEntity;
import device.apps.scan2set.entity.FtpInfoEntity;
import device.apps.scan2set.entity.UrlEntity;
import device.apps.scan2set.task.DownloadFilesTask;
import device.apps.scan2set.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFile extends WorkingBase {
    private static final String TAG = DownloadFile.class.getName();
    private DownloaderEntity mEntity;

    public DownloadFile(Context context, JSONObject json) {
        super(context);

        UrlEntity entity = new UrlEntity();

        // Each key has its own try block, so one missing field does not stop the rest from being
        // read.
        try {
            entity.setRemote_url(json.getString("address"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            entity.setLocal_path(json.getString("path"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FtpInfoEntity ftpInfo = new FtpInfoEntity();

        try {
            ftpInfo.setPort(json.getInt("port"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ftpInfo.setUser(json.getString("user"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ftpInfo.setPass(json.getString("password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ftpInfo.setRemote_path(json.getString("remoteFilePath"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        entity.setFtp_info(ftpInfo);

        ArrayList<UrlEntity> url_list = new ArrayList<>();
        url_list.add(entity);

        mEntity = new DownloaderEntity();
        mEntity.setUrl_list(url_list);

        mEntity.toString();
    }

    @Override
    public boolean execute() {
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        // The list holds exactly the one entry built in the constructor.
        UrlEntity entity = mEntity.getUrl_list().get(0);

        // A missing address, or one without a scheme such as "files/a.zip", is skipped. This still
        // returns true because WorkingSet has already been advanced.
        if (entity.getRemote_url() == null
                || entity.getRemote_url().length() < 1
                || Uri.parse(entity.getRemote_url()).getScheme() == null) {
            WorkingSet.get().nextWork();
            return true;
        }

        // The overwrite prompt appears only when a local path is given, something exists at that
        // path, and Utils.isAmazon() is false. Otherwise the download starts at once.
        if (entity.getLocal_path() != null && new File(entity.getLocal_path()).exists()
                && !Utils.isAmazon()) {
            final WorkAlertDialog dialog = new WorkAlertDialog(getContext()).setCancellable(false)
                    .setTitle(R.string.json_show_exsist_file_title)
                    .setMessage(R.string.json_show_exsist_file_content);
            // Declining skips this download and moves to the next work. Accepting starts the task
            // from the button callback, so execute has already returned by the time the download
            // begins.
            dialog.setNegativeButton(R.string.negative, v -> {
                dialog.dismiss();
                WorkingSet.get().nextWork();
            }).setPositiveButton(R.string.positive, v -> {
                        dialog.dismiss();
                        addTask(new DownloadFilesTask(getContext(), mEntity)
                                .execute(new String[]{TAG}));
                    }
            ).show();
        } else {
            addTask(new DownloadFilesTask(getContext(), mEntity).execute(new String[]{TAG}));
        }

        return true;
    }
}
