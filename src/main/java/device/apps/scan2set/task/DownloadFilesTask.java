/*
 * Downloads the files listed in a DownloaderEntity on a background thread. FTP URLs go through an
 * Apache Commons FTPClient and all other URLs go through the system DownloadManager, while a
 * WorkProgressDialog shows progress. onPreExecute creates the FTP client, download manager, wake
 * lock and dialog that the download methods use later, so they depend on AsyncTask running it
 * first. doInBackground sends each UrlEntity through downloadFile and counts failures, and both
 * download paths publish byte counts that onProgressUpdate turns into a percentage and a title.
 * The mCanceling flag, set from the dialog or from a progress error, stops either transfer loop,
 * and onPostExecute reports the outcome to listeners or advances WorkingSet itself.
 */
package device.apps.scan2set.task;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkProgressDialog;
import device.apps.scan2set.entity.DownloaderEntity;
import device.apps.scan2set.entity.FtpInfoEntity;
import device.apps.scan2set.entity.UrlEntity;
import device.apps.scan2set.util.FileUtils;
import device.apps.scan2set.util.MediaFileScanner;
import device.apps.scan2set.util.NetworkMonitor;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.OsUpgrade;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Information;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The String parameters are only logged, each pair of Long progress values is bytes done and total
 * bytes, and the Integer result is the failure count or STATUS_UNABLE_CONNECT_NETWORK.
 */
public class DownloadFilesTask extends AsyncTask<String, Long, Integer> {
    private static final String TAG = DownloadFilesTask.class.getName();
    private DownloadManager mDownloadManager;
    private Context mContext;
    private DownloaderEntity mEntity;
    private WorkProgressDialog mProgressBar;
    private PowerManager.WakeLock mWakeLock;
    private FTPClient mClient;
    private List<DownloadTaskListener> mListeners;

    private MediaFileScanner mMediaScanner;
    /**
     * Id of the current DownloadManager request; -1 means none is enqueued, and it is reset to -1
     * when the task finishes or is cancelled.
     */
    private long mEnqueueId = -1L;
    /**
     * Negative so it cannot collide with a failure count, which doInBackground only returns as
     * zero or more.
     */
    private final int STATUS_UNABLE_CONNECT_NETWORK = -999;
    /**
     * Polled by both transfer loops; once true, the HTTP loop stops polling and the FTP loop stops
     * reading and deletes its partial file.
     */
    private boolean mCanceling = false;
    /**
     * Title prefix such as [2/5]; it is set only when the entries are downloaded in order, not in
     * random mode.
     */
    private String mTitleFileCount = "";
    /**
     * Name of the file being transferred, appended to the dialog title by onProgressUpdate.
     */
    private String mTitleFileName = "";
    /**
     * Set only when onProgressUpdate divides by a zero total; onPostExecute then clears all queued
     * work and deletes curFileName.
     */
    private boolean mTotalWorkCancel = false;
    /**
     * Destination path of the latest file, refined as the download methods resolve directories and
     * defaults; onPostExecute uses it for the size report and for cleanup.
     */
    private String curFileName = "";
    private final NetworkMonitor mNetworkMonitor;

    /**
     * Only prepares the media scanner and network monitor; the FTP client, download manager and
     * wake lock are created later in onPreExecute.
     */
    public DownloadFilesTask(Context context, DownloaderEntity entity) {
        super();
        mListeners = new ArrayList<>();
        mContext = context;
        mEntity = entity;
        mMediaScanner = MediaFileScanner.newInstance(context);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkMonitor = new NetworkMonitor(connectivityManager);
    }

    private boolean downloadFile(UrlEntity urlEntity) {
        boolean result;
        // Set first so curFileName names something even if a download method returns before
        // resolving its own path.
        curFileName = urlEntity.getLocal_path();

        Uri parsedRemoteUrl = Uri.parse(urlEntity.getRemote_url());

        if (null == parsedRemoteUrl.getScheme() ||
                !"ftp".equals(parsedRemoteUrl.getScheme())) {
            result = downloadForHttp(urlEntity.getRemote_url(), urlEntity.getLocal_path());
        } else {
            FtpInfoEntity ftpInfo = urlEntity.getFtp_info();
            result = downloadForFtp(
                    urlEntity.getRemote_url(),
                    ftpInfo.getPort(),
                    ftpInfo.getUser(),
                    ftpInfo.getPass(),
                    ftpInfo.getRemote_path(),
                    urlEntity.getLocal_path()
            );
        }
        return result;
    }

    /**
     * Enqueues the URL with DownloadManager into the public Downloads folder and polls the request
     * until it succeeds, fails or is cancelled. After success it moves the file to localPath when
     * that path differs. Returns true on success and also when the loop ends through mCanceling.
     */
    private boolean downloadForHttp(String remoteUrl, String localPath) {
        boolean result = false;
        // DownloadManager takes only http and https
        if (TextUtils.isEmpty(remoteUrl) || !URLUtil.isNetworkUrl(remoteUrl)) {
            Log.e(TAG, "downloadForHttp: Remote URL is empty or not http(s)");
            return result;
        }

        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(remoteUrl));
        String fileName = URLUtil.guessFileName(remoteUrl, null, null);
        mTitleFileName = fileName + "\n";

        String publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
        // DownloadManager always writes to Downloads/fileName; a different localPath is reached
        // only by the move after success.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Without a local path the file stays where DownloadManager puts it, so no move happens
        // later.
        if (TextUtils.isEmpty(localPath)) {
            curFileName = publicPath;
            localPath = publicPath;
        }
        File downloadedFile = new File(localPath);

        // A directory given as local path gets the guessed name appended, e.g. /sdcard/fw becomes
        // /sdcard/fw/update.zip.
        if (downloadedFile.isDirectory()) {
            downloadedFile = new File(localPath, fileName);
            curFileName = downloadedFile.getPath();
        }

        // Deleting the old file before enqueueing means a stale copy does not remain at the
        // destination if this download fails.
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }

        Log.e(TAG, "downloadForHttp: " + remoteUrl + " to " + publicPath);

        //add download request in queue
        try {
            // A SecurityException from enqueue counts as a failed download for this entry.
            mEnqueueId = mDownloadManager.enqueue(request);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        downloadQuery.setFilterById(mEnqueueId);
        boolean isDownloadFinish = false;
        // Polls the request's row repeatedly; each pass reads progress and status and closes the
        // cursor before acting on them.
        while (!isDownloadFinish) {
            if (mCanceling) {
                isDownloadFinish = true;
            } else {
                //query download item
                Cursor cursor = mDownloadManager.query(downloadQuery);
                if (cursor == null) {
                    continue;
                }
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    //get download progress
                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    cursor.close();
                    //Download Success
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // move the downloaded file to the requested local path
                        Uri downloadedFileUri = Uri.parse(fileUri);
                        File srcFile = new File(downloadedFileUri.getPath());

                        // When the download already landed at the requested path, as when no local
                        // path was given, there is nothing to move.
                        if (!srcFile.getAbsolutePath().equals(downloadedFile.getAbsolutePath())) {
                            try {
                                Log.d(TAG, "downloadForHttp: move " + srcFile.getAbsolutePath() +" to " +downloadedFile.getAbsolutePath() );
                                FileUtils.move(srcFile, downloadedFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return result;
                            }
                        }

                        try {
                            // Scanner errors are swallowed, so they never turn a finished download
                            // into a failure.
                            mMediaScanner.connect(localPath);
                        } catch (Exception e) {

                        }
                        isDownloadFinish = true;
                        result = true;
                    }
                    //Error
                    else if (status == DownloadManager.STATUS_FAILED) {
                        isDownloadFinish = true;
                        Log.d(TAG, "downloadForHttp: " + status);
                        // A failed request is removed from DownloadManager so it does not stay in
                        // the system downloads list.
                        mDownloadManager.remove(mEnqueueId);
                        return result;
                    }
                    //Download pending or in progress
                    else if (status == DownloadManager.STATUS_PENDING ||
                            status == DownloadManager.STATUS_RUNNING) {
                        // DownloadManager reports a total of -1 while the size is unknown;
                        // onProgressUpdate keeps the bar indeterminate until downloaded bytes are
                        // positive.
                        publishProgress(downloadedBytes, totalBytes);
                    }
                } else {
                    // the download entry is gone (removed from the system's downloads)
                    cursor.close();
                    // A missing row, for example after the entry is removed from the system
                    // downloads, counts as a failure.
                    return result;
                }
            }
        }
        // Reached on success or on cancellation, so a cancelled HTTP download is not counted as a
        // failure.
        return true;
    }

    /**
     * Downloads remotePath from the host in remoteUrl over FTP into localPath, streaming the bytes
     * itself and reporting progress. Returns true only when the number of bytes read equals the
     * size the server lists.
     */
    private boolean downloadForFtp(
            String remoteUrl,
            int port,
            String user,
            String pass,
            String remotePath,
            String localPath
    ) {
        boolean result = false;

        if (TextUtils.isEmpty(remoteUrl)) {
            Log.e(TAG, "downloadForFtp: Remote URL is empty");
            return result;
        }

        // The last segment of remotePath names the local file, e.g. /fw/update.bin gives
        // update.bin.
        String fileName = Uri.parse(remotePath).getLastPathSegment();

        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "downloadForFtp: File name is empty");
            return result;
        }


        mTitleFileName = fileName;
        // The default destination is the public Downloads folder under the remote file name.
        if (TextUtils.isEmpty(localPath)) {
            localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+fileName;
        }
        File dstFile = new File(localPath);
        if (dstFile.isDirectory()) {
            if (!dstFile.exists()) {
                dstFile.mkdirs();
            }
            dstFile = new File(dstFile, fileName);
        }else {
            // Missing parent folders are created so the FileOutputStream below can open the file.
            File parentFile = new File(dstFile.getParent());
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }
        curFileName = dstFile.getPath();


        // A port of 0 means none was configured, so the standard FTP control port 21 is used.
        if (0 == port) {
            port = 21;
        }

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            // Only the host part of remoteUrl is used; the file location comes from remotePath.
            mClient.connect(Uri.parse(remoteUrl).getHost(), port);
            if (!FTPReply.isPositiveCompletion(mClient.getReplyCode())) {
                Log.e(TAG, "downloadForFtp: Failed to connect at " + remoteUrl);
                return result;
            }

            if (!mClient.login(user, pass)) {
                Log.e(TAG, "downloadForFtp: Login failed");
                return result;
            }

            mClient.setFileType(FTP.BINARY_FILE_TYPE);
            mClient.setFileTransferMode(FTP.BINARY_FILE_TYPE);
            mClient.enterLocalPassiveMode();

            // Rebuilds remotePath as an absolute server path, e.g. fw/v2/update.bin becomes
            // /fw/v2/update.bin.
            List<String> segments = Uri.parse(remotePath).getPathSegments();
            StringBuilder builder = new StringBuilder();
            for (String segment : segments) {
                builder.append("/");
                builder.append(segment);
            }
            String targetFile = builder.toString();

            // The listing supplies the size used as the progress total and for the final
            // completeness check; an empty listing means the file is missing.
            FTPFile[] remoteFiles = mClient.listFiles(targetFile);

            long total;

            if (null != remoteFiles && 0 < remoteFiles.length) {
                total = remoteFiles[0].getSize();
            } else {
                Log.e(TAG, "downloadForFtp: " + targetFile + " is not exist");
                return result;
            }

            mClient.setBufferSize(2048);

            fos = new FileOutputStream(dstFile);
            bos = new BufferedOutputStream(fos);

            long br = 0L;
            int c;

            is = mClient.retrieveFileStream(targetFile);

            byte[] buff = new byte[mClient.getBufferSize()];
            // Stops once mCanceling is set or the stream ends. A zero-length read falls back to a
            // single-byte read so the loop still advances.
            while (!mCanceling && (c = is.read(buff)) != -1) {
                if (0 == c) {
                    c = is.read();
                    if (c < 0) {
                        break;
                    }
                    bos.write(c);
                    bos.flush();
                    ++br;
                } else {
                    bos.write(buff, 0, c);
                    bos.flush();
                    br += (long) c;
                }
                publishProgress(br, total);
            }
            // E.g. a listed size of 4096 with 4096 bytes read succeeds, while a cancel after 2048
            // bytes fails.
            result = br == total;

            if (result) {
                try {
                    mMediaScanner.connect(localPath);
                } catch (Exception e) {

                }
            }

        } catch (ConnectException e) {
            Log.d(TAG, "downloadForFtp: Check your connection or whether URL is correct");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            // Runs on every exit, including the early returns after a failed connect, login or
            // listing, so the shared client is logged out and disconnected before the next entry
            // reuses it.
            try {
                if (mClient.isConnected()) {
                    mClient.logout();
                    mClient.disconnect();
                }
            } catch (IOException e) {
                //ignore
            }

            // A cancelled transfer leaves an incomplete file, which is removed.
            if (mCanceling) {
                dstFile.delete();
            }
        }
        return result;
    }

    /**
     * Runs on the UI thread before doInBackground and creates the FTP client and download manager
     * that both download methods need.
     */
    @Override
    protected void onPreExecute() {
        mClient = new FTPClient();
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        //prevent CPU from going off if the user presses power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, OsUpgrade.class.getName());
        // The wake lock times out after an hour even if release is never reached.
        mWakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);

        //show progress bar to users
        mProgressBar = new WorkProgressDialog(mContext);
        mProgressBar.setTitle(R.string.json_parsing_downloading);
        // The dialog starts indeterminate until the first progress report carries a positive byte
        // count.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setCancelable(false);
        mProgressBar.getIndicator().setMax(100);
        // The cancel handler is attached only when Utils.isAmazon() is false. It removes any
        // enqueued request, raises mCanceling so the transfer loops stop, cancels the task and
        // clears all queued work.
        if (Utils.isAmazon() == false) {
            mProgressBar.setOnCancelListener(dialog -> {
                Log.d(TAG, "onPreExecute: onCancel");
                mProgressBar.dismiss();
                mDownloadManager.remove(mEnqueueId);//just remove downloading file
                mCanceling = true;
                cancel(true);
                WorkingSet.get().clearWork();
            });
        }

        mProgressBar.show();
        mCanceling = false;

        super.onPreExecute();
    }

    /**
     * Waits up to 5000 ms for a network, then downloads either one randomly chosen entry or every
     * entry in order. Returns how many downloads failed.
     */
    @Override
    protected Integer doInBackground(String... sUrl) {
        //check connectivity, and waiting

        if (!mNetworkMonitor.waitForConnected(5000)) {
            return STATUS_UNABLE_CONNECT_NETWORK;
        }
        Log.d(TAG, "doInBackground: " + sUrl[0]);
        int failCount = 0;
        ArrayList<UrlEntity> urlEntities = mEntity.getUrl_list();

        // In random mode the seed is the device part number when it parses as a long, so the same
        // device keeps choosing the same entry; otherwise the current time is used.
        if (mEntity.getRandom()) {
            Random random = new Random();
            long seed = System.currentTimeMillis();
            try {
                seed = Long.parseLong(Information.getInstance().getPartNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }

            random.setSeed(seed);

            // Only one entry is downloaded in this mode, so the failure count is 0 or 1.
            if (!downloadFile(
                    urlEntities.get(
                            random.nextInt(
                                    urlEntities.size())))) {
                failCount++;
            }
        } else {
            int downloadFileCount = 1;
            for (UrlEntity urlEntity : urlEntities) {
                // Builds the title prefix, e.g. the second of five entries shows [2/5].
                mTitleFileCount = "[" + (downloadFileCount++) + "/" + urlEntities.size() + "]";
                if (!downloadFile(urlEntity)) {
                    failCount++;
                }
            }
        }

        return failCount;
    }

    /**
     * Receives bytes done and total bytes from either download method and updates the dialog's
     * bar, title and message.
     */
    @Override
    protected void onProgressUpdate(Long... progress) {
        try {
            long value = progress[0];
            long total = progress[1];
            // E.g. 512 of 2048 bytes gives 25. A total of 0 makes the long division throw
            // ArithmeticException, which is handled below.
            int percent = (int) (100L * value / total);
            // Zero or fewer bytes keeps the bar indeterminate and shows the generic downloading
            // message.
            boolean isIndeterminate = value <= 0L;
            mProgressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) {
                mProgressBar.getIndicator().setProgress(percent);
            }
            StringBuilder titleBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(mTitleFileCount)) {
                titleBuilder.append(mTitleFileCount);
                titleBuilder.append(' ');
            }
            if (!TextUtils.isEmpty(mTitleFileName)) {
                titleBuilder.append(mTitleFileName);
            }

            mProgressBar.setTitle(titleBuilder.toString());

            String message;
            if (isIndeterminate) {
                message = mContext.getString(R.string.json_parsing_downloading);
            } else {
                // Formats text like 1.0 MB / 4.0 MB (25%); a negative total is shown as 0.
                message = Formatter.formatFileSize(mContext, value) +
                        " / " +
                        Formatter.formatFileSize(mContext, total < 0 ? 0 : total) +
                        " (" + percent + "%)";
            }
            mProgressBar.setMessage(message);
        } catch (ArithmeticException e) {
            e.printStackTrace();
            // A zero total is treated as an empty remote file: the running transfer loop stops and
            // onPostExecute reports the size error for the whole work list.
            mCanceling = true;
            mTotalWorkCancel = true;
        }
    }

    /**
     * Runs instead of onPostExecute after cancel(true). It releases the dialog and wake lock and
     * moves WorkingSet on to its next work item.
     */
    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
        mEnqueueId = -1L;
        mProgressBar.dismiss();
        mWakeLock.release();
        Utils.showErrorMsgDialog(mContext, "Cancel");
        WorkingSet.get().nextWork();
        // The context is dropped after the final callback.
        mContext = null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mEnqueueId = -1L;
        mProgressBar.dismiss();
        mWakeLock.release();

        // The zero-size case overrides the failure count: all remaining work is cleared and the
        // partial file is deleted.
        if (mTotalWorkCancel) {
            WorkingSet.get().clearWork();
            Utils.showErrorMsgDialog(mContext, mContext.getString(R.string.download_size_zero_error) + "\n : "+curFileName);
            File curFile = new File(curFileName);
            if (curFile.exists()) {
                curFile.delete();
            }
            return;
        }
        // obtain scanned Uri object
        Uri scannedObjectUri = FileProvider.getUriForFile(mContext,
                mContext.getApplicationContext().getPackageName(),
                new File(Environment.getExternalStorageDirectory() + "/Download"));
        // from Android 10, use the MediaStore downloads collection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the MediaStore downloads collection is notified instead of
            // the file provider Uri for the Download folder.
            scannedObjectUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }

        String resultMessage = null;
        if (result == 0) {
            // The size is that of the last file only, in whole kilobytes, e.g. 2560 bytes reports
            // 2kb.
            long size = new File(curFileName).length() / 1024;
            Utils.showErrorMsgDialog(mContext, mContext.getString(R.string.json_parsing_download_completed) + size + "kb");
            for (DownloadTaskListener listener : mListeners) {
                listener.onDownloadResult(true, null);
            }
        } else if (result == STATUS_UNABLE_CONNECT_NETWORK) {
            resultMessage = mContext.getString(R.string.unable_connect_network);
            Utils.showErrorMsgDialog(mContext, resultMessage);
            for (DownloadTaskListener listener : mListeners) {
                listener.onDownloadResult(false, resultMessage);
            }
        } else {
            resultMessage = mContext.getString(R.string.download_fail);
            Utils.showErrorMsgDialog(mContext, resultMessage);
            for (DownloadTaskListener listener : mListeners) {
                listener.onDownloadResult(false, resultMessage);
            }
        }
        // When listeners exist, WorkingSet is not advanced here. When none exist, it moves on with
        // null after success or with the error message otherwise.
        if (mListeners.isEmpty()) {
            //without any operation, just complete!
            WorkingSet.get().nextWork(resultMessage);
        }

        // notify contentResolver there is a change at that Uri
        mContext.getContentResolver().notifyChange(scannedObjectUri, null);
        mContext = null;
    }

    /**
     * Each listener added before onPostExecute runs gets one onDownloadResult call; none are
     * called on cancellation.
     */
    public void addListener(DownloadTaskListener listener) {
        mListeners.add(listener);
    }
}
