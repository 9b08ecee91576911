/*
 * Maps the whole JSON object onto an IntentProviderEntity with Gson. execute hands the entity to
 * an IntentProviderTask and registers the task with addTask. If parsing threw, mEntity stays null
 * and execute skips straight to the next work item.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.IntentProviderEntity;
import device.apps.scan2set.task.IntentProviderTask;

import org.json.JSONObject;

public class IntentProvider extends WorkingBase {

    private static final String TAG = IntentProvider.class.getName();

    private IntentProviderEntity mEntity = null;

    public IntentProvider(Context context, JSONObject json) {
        super(context);
        try{
            mEntity = new Gson().fromJson(json.toString(), IntentProviderEntity.class);
            Log.e(TAG, mEntity.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        if(mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        addTask(new IntentProviderTask(getContext(), mEntity).execute(TAG));
        return true;
    }
}
