package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.PackageInstallerEntity;
import device.apps.scan2set.task.PackageInstallerTask;

import org.json.JSONObject;

/**
 * 数据封装类
 */
public class PackageInstaller extends WorkingBase {
    private static final String TAG = PackageInstaller.class.getSimpleName();

    /**
     * 用于描述应用安装信息
     */
    private PackageInstallerEntity mEntity;

    /**
     * 构造器
     *
     * @param context 上下文
     * @param jsonObject 传递 JSON 格式数据
     */
    public PackageInstaller(Context context, JSONObject jsonObject) {
        super(context);
        try {
            Gson gson = new Gson();

            mEntity = gson.fromJson(jsonObject.toString(), PackageInstallerEntity.class);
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
        addTask(new PackageInstallerTask(getContext(), mEntity).execute(TAG));
        return true;
    }
}
