package device.apps.scan2set.work;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.entity.OsUpgradeEntity;

import java.io.File;

import org.json.JSONObject;

/**
 * 数据封装类
 */
public class OsUpgrade extends WorkingBase {
    private final static String TAG = OsUpgrade.class.getName();

    /**
     * 用于描述包体升级信息
     */
    private OsUpgradeEntity mEntity;

    /**
     * 构造器
     *
     * @param context 上下文
     * @param jsonObject 传递 JSON 格式数据
     */
    OsUpgrade(Context context, JSONObject jsonObject) {
        super(context);

        try {
            Gson gson = new Gson();

            mEntity = gson.fromJson(jsonObject.toString(), OsUpgradeEntity.class);
            Log.e(TAG, mEntity.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {

        if (null == mEntity) {
            WorkingSet.get().nextWork();
            return false;
        }
        addTask(new OsUpdateTask(getContext(), mEntity).execute(TAG));
        return true;
    }
    public class OsUpdateTask extends AsyncTask<String, String, String> {
    Context mContext;
        OsUpgradeEntity mEntity;
       OsUpdateTask(Context context, OsUpgradeEntity entity) {
            this.mContext = context;
            this.mEntity = entity;
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(TAG, "doInBackground: " + strings[0]);
            boolean bypass = mEntity.getBypass();
            File file = new File(mEntity.getLocal_path() == null ? "" : mEntity.getLocal_path());
            if (file.exists()) {
                Intent intent = getOsUpgradeIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("path", file.getAbsolutePath());
                intent.putExtra("bypass", bypass);
                intent.putExtra("factory_reset", mEntity.getFactory_reset());
                intent.putExtra("scanner_reset", mEntity.getScanner_reset());
                MainActivity.mThis.startActivity(intent);
            } else {
                Handler handler = new Handler(mContext.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "File is not exist", Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            WorkingSet.get().nextWork();
        }
    }

    private Intent getOsUpgradeIntent() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            intent = new Intent("android.settings.SDCARD_UPGRADE_SETTINGS");
        } else {
            intent = new Intent("device.apps.fotaclient.AutoUpdateActivity");
        }
        return intent;
    }
}
