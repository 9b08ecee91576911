/*
 * Ends the whole run when its turn comes. execute posts a finish message to a Handler, and the
 * handler clears the WorkingSet queue with notifications and closes MainActivity. Because the
 * message is posted, the clear and the finish happen after execute has returned, on the looper of
 * the thread that built this module.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import device.apps.scan2set.MainActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class ZeroTouch extends WorkingBase {
    private final Context mContext;
    private final JSONObject jsonObject;
    private final String TAG = ZeroTouch.class.getSimpleName();
    private final int HANDLE_FINISH=0;
    private HashMap<String, Object> mJsonData = null;
    private Handler handler;

    public ZeroTouch(Context context, JSONObject json) {
        super(context);
        // A Handler built without an explicit Looper binds to the constructing thread's Looper, so
        // the constructor must run on a thread that has one.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == HANDLE_FINISH) {
                    WorkingSet.get().clearWork();
                    MainActivity.mThis.finish();
                }
                return false;
            }
        });
        this.mContext = context;
        this.jsonObject = json;
        mJsonData = new HashMap<>();
    }

    private int mRequestCode = -1;
    private String mAction = null;

    public void doJsonParse() {
        handler.sendEmptyMessage(HANDLE_FINISH);
    }

    @Override
    public boolean execute() {
        doJsonParse();
        return true;
    }
}
