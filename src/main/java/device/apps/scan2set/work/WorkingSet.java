/*
 * Runs the modules of a scanned JSON configuration one after another. setupWork builds a queue of
 * WorkingBase modules from the top-level keys and executes the head. When a module's step is done
 * it calls nextWork, which reports the finish, then drops that module or aborts the queue
 * depending on the message and continueOnFailure, and finally executes the new head. One shared
 * instance holds the queue and the listeners told about each start, finish, clear and the end of
 * all work; execute is only called on the module at index 0.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class WorkingSet {
    private static final String TAG = WorkingSet.class.getSimpleName();
    /**
     * Created lazily by get and shared by the modules, which reach the queue through
     * WorkingSet.get().
     */
    private static WorkingSet instance;
    private final ArrayList<WorkingBase> mWorkingSet;
    /**
     * When true (the default), a module finishing with an error message is dropped and the queue
     * goes on; when false, that message cancels and empties the whole queue.
     */
    private boolean continueOnFailure;

    public interface WorkingSetListener {
        void onStart(String what);

        void onFinish(String what, String msg);

        void onClear();

        void onFinishAll();
    }

    private final ArrayList<WorkingSetListener> mWorkingSetListeners;

    private WorkingSet() {
        continueOnFailure = true;
        mWorkingSet = new ArrayList<>();
        mWorkingSetListeners = new ArrayList<>();
    }

    public synchronized static WorkingSet get() {
        if (instance == null) {
            instance = new WorkingSet();
        }
        return instance;
    }

    public boolean isRunning() {
        // The head module stays in the list until nextWork removes it, so this is true from
        // setupWork until the last module finishes or the queue is cleared.
        return !mWorkingSet.isEmpty();
    }

    public void clearWork() {
        clearWork(true);
    }

    /**
     * With notice set, each module is reported as finished with a null message before a single
     * onClear; the list is emptied only after the loop, so iteration sees every module.
     */
    public void clearWork(final boolean notice) {
        for (WorkingBase w : mWorkingSet) {
            w.cancel();
            if (notice) dispatchFinish(w.getClass().getSimpleName(), null);
        }
        if (notice) dispatchClear();
        mWorkingSet.clear();
    }

    public boolean nextWork() {
        return nextWork(null);
    }

    public boolean nextWork(String msg) {
        // A null or empty message means success; any other text counts as a failure.
        boolean ok = msg == null || msg.isEmpty();
        if (mWorkingSet.size() > 0) {
            dispatchFinish(mWorkingSet.get(0).getClass().getSimpleName(), msg);
            // Trace for queue [A, B] and msg "error": with continueOnFailure true, A is cancelled
            // and removed and B is started. With it false, clearWork(false) empties the queue
            // silently, so the next block finds it empty and sends onFinishAll.
            if (ok || isContinueOnFailure()) {
                mWorkingSet.get(0).cancel();
                mWorkingSet.remove(0);
            } else {
                clearWork(false);
            }
        }
        if (mWorkingSet.size() > 0) {
            dispatchStart(mWorkingSet.get(0).getClass().getSimpleName());
            // The module's own execute result is passed back; a module that skips itself calls
            // nextWork from inside execute, so this can recurse through several modules.
            return mWorkingSet.get(0).execute();
        } else {
            dispatchFinishAll();
        }
        return true;
    }


    public boolean setupWork(Context context, String jsonString) {
        // Refuses a new configuration while a previous one is still queued.
        if (mWorkingSet.size() > 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Log.i(TAG, "doWorking: " + key);
                // Modules are queued in the order json.keys() yields, and unknown keys are
                // ignored. Most receive only their own section, but the provisioning, zero_touch
                // and qrcode_config entries receive the whole configuration.
                switch (key) {
                    case "wifi_config":
                        mWorkingSet.add(new WifiConfig(context, json.getJSONObject(key)));
                        break;
                    case "al":
                        mWorkingSet.add(new AirWatchLegacy(context, json.getJSONObject(key)));
                        break;
                    case "cer_install":
                        mWorkingSet.add(new CertInstall(context, json.getJSONObject(key)));
                        break;
                    case "direct":
                        mWorkingSet.add(new DirectClone(context, json.getJSONObject(key)));
                        break;
                    case "downloadfile":
                        mWorkingSet.add(new DownloadFile(context, json.getJSONObject(key)));
                        break;
                    case "downloader":
                        mWorkingSet.add(new Downloader(context, json.getJSONObject(key)));
                        break;
                    case "em":
                        mWorkingSet.add(new EmInstaller(context, json.getJSONObject(key)));
                        break;
                    case "os_upgrade":
                        mWorkingSet.add(new OsUpgrade(context, json.getJSONObject(key)));
                        break;
                    case "installer":
                        mWorkingSet.add(new PackageInstaller(context, json.getJSONObject(key)));
                        break;
                    case "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME":
                        mWorkingSet.add(new Provisioning(context, json));
                        break;
                    case "zero_touch":
                        mWorkingSet.add(new ZeroTouch(context, json));
                        break;
                    case "wifi_direct":
                        mWorkingSet.add(new WifiDirect(context, json.getJSONObject(key)));
                        break;
                    case "settings_provider":
                        SettingsProvider settingsProvider=new SettingsProvider(context, json.getJSONObject(key));
                        if(settingsProvider.hasValues())mWorkingSet.add(settingsProvider);
                        break;
                    case "intent_provider":
                        mWorkingSet.add(new IntentProvider(context,json.getJSONObject(key)));
                        break;
                    case "qrcode_config":
                        mWorkingSet.add(new QrCodeConfig(context,json));
                        break;
                    case "other_actions":
                        mWorkingSet.add(new OtherActions(context, json.getJSONObject(key)));
                        break;
                    case "launcher":
                        mWorkingSet.add(new LauncherLayoutSetting(context, json.getJSONObject(key)));
                        break;
                }
            }
        } catch (Exception e) {
            Utils.showErrorMsgDialog(context, context.getString(R.string.json_parsing_error));
            e.printStackTrace();
            // a configuration is applied whole or not at all
            clearWork(false);
        }
        // Only the first module is started here; the rest are driven by nextWork calls.
        if (mWorkingSet.size() > 0) {
            dispatchStart(mWorkingSet.get(0).getClass().getSimpleName());
            return mWorkingSet.get(0).execute();
        }
        return false;
    }

    public void addWorkingSetListener(WorkingSetListener listener) {
        mWorkingSetListeners.add(listener);
    }

    public void removeWorkingSetListener(WorkingSetListener listener) {
        mWorkingSetListeners.remove(listener);
    }

    public void dispatchStart(String module) {
        for (WorkingSetListener l : mWorkingSetListeners) {
            l.onStart(module);
        }
    }

    public void dispatchFinish(String module, String msg) {
        for (WorkingSetListener l : mWorkingSetListeners) {
            l.onFinish(module, msg);
        }
    }

    public void dispatchClear() {
        for (WorkingSetListener l : mWorkingSetListeners) {
            l.onClear();
        }
    }

    public void dispatchFinishAll() {
        // Iterating a copy lets a listener remove itself in onFinishAll without a
        // ConcurrentModificationException; the other dispatchers iterate the live list.
        for (WorkingSetListener l : new ArrayList<>(mWorkingSetListeners)) {
            l.onFinishAll();
        }
    }


    public boolean isContinueOnFailure() {
        return continueOnFailure;
    }

    /**
     * Returns this, so the call can be chained after get().
     */
    public WorkingSet setContinueOnFailure(boolean continueOnFailure) {
        this.continueOnFailure = continueOnFailure;
        return this;
    }
}
