/*
 * Wraps the "settings_provider" section as a queued module. The constructor maps it with Gson, and
 * WorkingSet asks hasValues before queueing it. execute starts a SettingsProviderTask tagged with
 * this class name and keeps that AsyncTask so it can be cancelled.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.SettingsProviderEntity;
import device.apps.scan2set.task.SettingsProviderTask;

import org.json.JSONObject;

public class SettingsProvider extends WorkingBase {
    private static final String TAG = SettingsProvider.class.getSimpleName();
    private SettingsProviderEntity mEntity;

    public SettingsProvider(Context context, JSONObject json) {
        super(context);
        Gson gson = new Gson();
        try {
            mEntity = gson.fromJson(json.toString(), SettingsProviderEntity.class);
            Log.e(TAG,mEntity.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when parsing succeeded and the settings value list is non-null and non-empty; an
     * empty list keeps the module out of the queue entirely.
     */
    public boolean hasValues(){
        return null != mEntity && null != mEntity.getSettings_value_list() && !mEntity.getSettings_value_list().isEmpty();
    }

    @Override
    public boolean execute() {
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        addTask(new SettingsProviderTask(getContext(), mEntity).execute(TAG));
        return true;
    }
}
