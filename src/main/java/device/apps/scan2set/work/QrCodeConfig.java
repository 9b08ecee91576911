/*
 * Holds the "qrcode_config" section of a scanned configuration. When the section's keep flag is
 * the string "true", it writes the rest of the configuration to a provision file on the device.
 * The constructor parses the section with Gson from the full JSON it is given. execute then either
 * starts a file-write task or hands control straight back to the WorkingSet queue.
 */
package device.apps.scan2set.work;

import android.content.Context;

import com.google.gson.Gson;

import device.apps.scan2set.entity.QrCodeConfigEntity;
import device.apps.scan2set.task.FileWriteTask;

import org.json.JSONObject;

public class QrCodeConfig extends WorkingBase {
    private final Context mContext;
    private final JSONObject mAllJsonObject;
    private QrCodeConfigEntity mEntity;
    private final String TAG = QrCodeConfig.class.getSimpleName();

    public QrCodeConfig(Context context, JSONObject all_json) {
        super(context);
        this.mContext = context;
        this.mAllJsonObject = all_json;
        Gson gson = new Gson();
        try {
            // A missing "qrcode_config" key or a Gson failure leaves mEntity null, which execute
            // treats as nothing to do.
            mEntity = gson.fromJson(all_json.getJSONObject("qrcode_config").toString(), QrCodeConfigEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        boolean result = false;
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        if ("true".equals(mEntity.getKeep())) {
            try {
                // Copying through toString lets the key be removed without changing the
                // configuration object held by this module.
                JSONObject json = new JSONObject(mAllJsonObject.toString());
                json.remove("qrcode_config");
                String content = json.toString(2);
                FileWriteTask task = new FileWriteTask(mContext, content, "/enterprise/usr/provision.json");
                addTask(task.execute());
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!result) {
            WorkingSet.get().nextWork();
        }
        return true;
    }
}
