/*
 * Turns the "wifi_config" section into a WifiConfigEntity with Gson. When run from the WorkingSet
 * queue, it starts a WifiConfigTask for it and keeps that task for cancellation.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.WifiConfigEntity;
import device.apps.scan2set.task.WifiConfigTask;

import org.json.JSONObject;

public class WifiConfig extends WorkingBase {
    private static final String TAG = WifiConfig.class.getName();
    private WifiConfigEntity mEntity;

    WifiConfig(Context context, JSONObject json) {
        super(context);
        Gson gson = new Gson();
        try {
            mEntity = gson.fromJson(json.toString(), WifiConfigEntity.class);
            Log.e(TAG, mEntity.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        // A section that failed to parse is skipped: the queue moves on at once and false is
        // returned.
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        addTask(new WifiConfigTask(getContext(), mEntity).execute(TAG));
        return true;
    }
}
