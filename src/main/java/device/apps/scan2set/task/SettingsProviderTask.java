/*
 * Writes key/value pairs into the system settings tables on a background thread, choosing the
 * table by each entry's which value: 0 for Global, 1 for System, 2 for Secure. Any other value is
 * ignored. Every entry is attempted even after a failure, and the task reports failure if any
 * write returned false. The progress dialog and the reporting to the user and to WorkingSet follow
 * the same pattern as the other tasks.
 */
package device.apps.scan2set.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.SettingsProviderEntity;
import device.apps.scan2set.entity.SettingsValueEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

import java.util.List;

public class SettingsProviderTask extends AsyncTask<String, Long, Boolean> {

    private static final String TAG = SettingsProviderTask.class.getSimpleName();
    private Context mContext;
    private ProgressDialog mProgressBar;
    private SettingsProviderEntity mEntity;

    public SettingsProviderTask(Context context, SettingsProviderEntity entity) {
        this.mContext = context;
        this.mEntity = entity;
    }

    @Override
    protected void onPreExecute() {
        mProgressBar = new ProgressDialog(mContext);
        mProgressBar.setCancelable(false);
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.setMessage(mContext.getString(R.string.json_parsing_progressing));
        mProgressBar.show();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // At least one argument must be passed, because urls[0] is read; it is only logged.
        Log.d(TAG, "doInBackground: " + urls[0]);
        if (mEntity == null) {
            return false;
        }
        boolean result = true;

        ContentResolver contentResolver = mContext.getContentResolver();
        List<SettingsValueEntity> list = mEntity.getSettings_value_list();
        for (SettingsValueEntity entity : list) {
            int which = entity.getWhich();
            switch (which) {
                case 0: // Settings.Global
                    if (!Settings.Global.putString(contentResolver, entity.getKey(), entity.getValue())) {
                        result = false;
                    }
                    break;
                case 1: // Settings.System
                    if (!Settings.System.putString(contentResolver, entity.getKey(), entity.getValue())) {
                        result = false;
                    }
                    break;
                case 2: // Settings.Secure
                    if (!Settings.Secure.putString(contentResolver, entity.getKey(), entity.getValue())) {
                        result = false;
                    }
                    break;
                // Entries with an unknown which value are skipped without changing the result.
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mProgressBar.dismiss();

        Utils.showErrorMsgDialog(mContext, result ? "Success" : "Failed");

        String error = result ? null : "Failed";
        // A null error tells WorkingSet this step succeeded; "Failed" marks at least one rejected
        // write.
        WorkingSet.get().nextWork(error);

        // Releases the Context once the task has finished.
        mContext = null;
    }

}
