/*
 * Asks the media scanner to index a file in one of two ways. connect opens a
 * MediaScannerConnection, scans the path once connected, and disconnects when the scan completes.
 * sendBroadcast instead sends the scan-file broadcast with the file's Uri. The connection is
 * created once per instance and reused, and mPath is shared between connect and the callback.
 */
package device.apps.scan2set.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaFileScanner {
    private static final String TAG = MediaFileScanner.class.getSimpleName();
    private String mPath;
    private Context mContext;
    private MediaScannerConnection mMediaScanner;

    public static MediaFileScanner newInstance(Context context) {
        return new MediaFileScanner(context);
    }

    private MediaFileScanner(Context context) {
        mContext = context;
    }

    public void connect(String filePath) {
        // The connection and its client are built lazily on the first connect and kept for later
        // calls.
        if (mMediaScanner == null) {
            MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // The path is read when the connection arrives, so the scan uses whatever
                    // mPath holds at that moment.
                    mMediaScanner.scanFile(mPath, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // When MediaScan is finished, MediaScanner and Context are disconnected.
                    Log.d(TAG, "::::MediaScan Success:::: > " + path);
                    mMediaScanner.disconnect();
                }
            };

            mMediaScanner = new MediaScannerConnection(mContext, mediaScannerConnectionClient);
        }

        // Set before connecting so the callback can see it; a second connect before the callback
        // runs replaces it.
        mPath = filePath;
        mMediaScanner.connect();
    }

    public void sendBroadcast(String filePath) {
        sendBroadcast(new File(filePath));
    }

    public void sendBroadcast(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // A file Uri is built straight from the path; nothing checks that the file exists.
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

}
