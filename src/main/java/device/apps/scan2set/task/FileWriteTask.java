/*
 * Writes a string to a file path on a background thread while a non-cancellable progress dialog is
 * shown, then hands the outcome to WorkingSet. onPreExecute shows the dialog naming the
 * destination, doInBackground replaces the file's contents, and onPostExecute dismisses the dialog
 * and advances the work list.
 */
package device.apps.scan2set.task;

import android.content.Context;
import android.os.AsyncTask;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkProgressDialog;
import device.apps.scan2set.work.WorkingSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileWriteTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final String mContent;
    private final String mDestination;
    private WorkProgressDialog mProgressBar;

    public FileWriteTask(Context context, String content, String destination) {
        mContext = context;
        mContent = content;
        mDestination = destination;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressBar = new WorkProgressDialog(mContext);
        mProgressBar.setCancelable(false);
        mProgressBar.setTitle(R.string.json_file_write_title);
        mProgressBar.setMessage(mContext.getString(R.string.json_file_write_on, mDestination));
        mProgressBar.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File dstFile = new File(mDestination);
        FileWriter writer = null;
        try {
            // Opening with append false replaces any existing contents. A missing parent folder or
            // an unwritable path surfaces as an IOException and returns false.
            writer = new FileWriter(dstFile, false);
            writer.write(mContent);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (null != mProgressBar) {
            mProgressBar.dismiss();
            mProgressBar = null;
        }
        String error = null;

        if (!result) {
            error = mContext.getString(R.string.json_file_write_failed);
        }

        // The next work item always follows; the error is null on success and the write-failed
        // message otherwise.
        WorkingSet.get().nextWork(error);
    }
}
