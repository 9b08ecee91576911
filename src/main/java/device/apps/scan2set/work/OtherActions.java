package device.apps.scan2set.work;

import android.content.Context;

import com.google.gson.Gson;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.entity.OtherActionsEntity;
import device.apps.scan2set.util.DeviceProvisionUtils;

import org.json.JSONObject;

/**
 *
 * 封装其他动作描述
 * 1.跳过设备配置引导
 */
public class OtherActions extends WorkingBase {
    private final String TAG = OtherActions.class.getSimpleName();
    private final Context mContext;

    // 其他动作描述
    private final OtherActionsEntity mEntity;
    public OtherActions(Context context, JSONObject jsonObject) {
        super(context);
        this.mContext = context;
        mEntity = new Gson().fromJson(jsonObject.toString(),
                OtherActionsEntity.class);
    }


    private void skipProvisioning() {
        DeviceProvisionUtils.killWelcomeApp(mContext);
        DeviceProvisionUtils.killSetupWizard(mContext);
        DeviceProvisionUtils.setProvisioningCompleted(mContext);
        if (MainActivity.mThis != null) {
            MainActivity.mThis.finish();
        }
    }

    @Override
    public boolean execute() {
        if(null == mEntity){
            WorkingSet.get().nextWork();
            return false;
        }

        // 跳出设备配置引导
        if ("true".equals(mEntity.getSkipProvisioning())) {
            if (!DeviceProvisionUtils.isProvisioned(mContext)) {
                skipProvisioning();
            }
        }
        // 执行下一个任务
        WorkingSet.get().nextWork();
        return true;
    }



}
