/*
 * Hands a direct clone request to another app's activity, as one WorkingSet step. The constructor
 * reads the JSON mode, 'client' or 'dpc', and in 'dpc' mode also the path and password.
 * doJsonParse then builds an explicit launcher intent carrying the mode, adds path and password in
 * dpc mode, and starts it. WorkingSet is advanced through a posted message whether or not the
 * activity started, so this step does not wait for the clone itself.
 */
package device.apps.scan2set.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectClone extends WorkingBase {
    private static final String TAG = DirectClone.class.getName();
    private final static String KEY_MODE = "mode";
    private final static String KEY_PATH = "path";
    private final static String KEY_PASSWORD = "password";
    private final static int MODE_DIRECT_CLONE_CLIENT = 0;
    private final static int MODE_DIRECT_CLONE_DPC = 1;
    private final static int HANDLE_FINISH = 0;

    /**
     * -1 means the JSON mode was missing or was neither 'client' nor 'dpc'. In that case
     * doJsonParse launches nothing.
     */
    private int mode = -1;
    private String path = null;
    private String password = null;
    private JSONObject jsonObject;
    private Context mContext;

    public DirectClone(Context context, JSONObject jsonObject) {
        super(context);
        this.mContext = context;
        this.jsonObject = jsonObject;

        String s_mode;
        try {
            s_mode = jsonObject.getString(KEY_MODE);
            if (s_mode.equals("client"))
                mode = MODE_DIRECT_CLONE_CLIENT;
            else if (s_mode.equals("dpc"))
                mode = MODE_DIRECT_CLONE_DPC;
        } catch (JSONException e) {
            Log.e(TAG, "getMode Fail");
        }

        // Path and password are read only in dpc mode. Each key has its own lookup, so one missing
        // key does not lose the other.
        if (mode == MODE_DIRECT_CLONE_DPC) {
            try {
                path = jsonObject.getString(KEY_PATH);
            } catch (JSONException e) {
                Log.e(TAG, "getPath Fail");
            }

            try {
                password = jsonObject.getString(KEY_PASSWORD);
            } catch (JSONException e) {
                Log.e(TAG, "getPath Fail");
            }
        }
        // The password is logged only as a mask.
        Log.d(TAG, "mode : " + String.valueOf(mode) + "\n"
                + "path : " + path + "\n"
                + "password :" + (password != null ? "****" : null));
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLE_FINISH) {
                WorkingSet.get().nextWork();
            }
            return false;
        }
    });

    public void doJsonParse() {
        Log.d(TAG, "++doJsonParse++");

        // The two branches differ only in their extras: dpc also sends path and password, which
        // are null if they were absent from the JSON.
        if (mode == MODE_DIRECT_CLONE_CLIENT) {
            ComponentName componentName = new ComponentName("device.apps.pmbackup", "device.apps" +
                    ".pmbackup.direct.HideDirectCloneActivity");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.putExtra("mode", MODE_DIRECT_CLONE_CLIENT);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            // A failed start, for example when the target app is not installed, is only printed,
            // so the work sequence still continues.
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mode == MODE_DIRECT_CLONE_DPC) {
            ComponentName componentName = new ComponentName("device.apps.pmbackup", "device.apps" +
                    ".pmbackup.direct.HideDirectCloneActivity");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.putExtra("mode", MODE_DIRECT_CLONE_DPC);
            intent.putExtra("path", path);
            intent.putExtra("password", password);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent on every path, including an unknown mode, so WorkingSet moves on whether the
        // activity was launched or skipped.
        handler.sendEmptyMessage(HANDLE_FINISH);
        Log.d(TAG, "--doJsonParse--");
    }

    @Override
    public boolean execute() {
        doJsonParse();
        return true;
    }
}
