/*
 * Maps the "wifi_direct" section to a WifiDirectEntity. When its turn comes in the WorkingSet
 * queue, it launches a WifiDirectTask with the stored context and registers the task so the queue
 * can cancel it.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.WifiDirectEntity;
import device.apps.scan2set.task.WifiDirectTask;

import org.json.JSONObject;

public class WifiDirect extends WorkingBase {
    private WifiDirectEntity mEntity;
    private final String TAG = WifiDirect.class.getSimpleName();
    private final Context context;

    public WifiDirect(Context context, JSONObject json) {
        super(context);
        this.context = context;
        Gson gson = new Gson();
        try {
            mEntity = gson.fromJson(json.toString(), WifiDirectEntity.class);
            Log.d(TAG, mEntity.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        // If Gson threw in the constructor, mEntity is still null, so the module advances the
        // queue itself instead of starting a task.
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        addTask(new WifiDirectTask(context, mEntity).execute(TAG));
        return true;
    }
}
