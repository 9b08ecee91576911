/*
 * Decides whether this device needs provisioning during setup, picks a provisioning kind from
 * whichever JSON file exists under /enterprise/usr, and runs it. The six-tap kind hands off to an
 * intent built from the file; the legacy and common kinds feed the file to the shared WorkingSet,
 * whose listener turns the results into an error panel (with Retry or Close) or a delayed exit.
 * Every exit other than the provisioned-observer path goes through SafeExitHandler, which starts
 * the setup wizard's next intent and finishes. A ContentObserver on DEVICE_PROVISIONED finishes
 * the activity as soon as the device reports provisioned, and pre-setup triggers wait for boot
 * completion before running.
 */
package device.apps.scan2set;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.setupwizardlib.util.WizardManagerHelper;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.AirWatchLegacy;
import device.apps.scan2set.work.EmInstaller;
import device.apps.scan2set.work.Provisioning;
import device.apps.scan2set.work.WorkingSet;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionActivity extends BaseActivity {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = "Scan2Set." + this.getClass().getSimpleName();
    private static final String ACTION_OEM_PRE_SETUP = "com.android.setupwizard.OEM_PRE_SETUP";
    private static final String ACTION_ZEROTOUCH_ENROLLMENT = "device.apps.scan2set.ZEROTOUCH_ENROLLMENT";
    public static final String ACTION_PROVISION_FOR_AOSP = "action_provision_for_aosp";

    public static final String SIX_TAP_PROVISION_FILE_PATH = "/enterprise/usr/6tap.json";
    public static final String LEGACY_PROVISION_FILE_PATH = "/enterprise/usr/legacy.json";
    public static final String COMMON_PROVISION_FILE_PATH = "/enterprise/usr/provision.json";
    /**
     * Not part of ProvisionType, so findProvisioningType never selects it.
     */
    public static final String SCAN2STAGE_PROVISION_FILE_PATH = "/enterprise/usr/Eminstall.json";

    /**
     * Global setting checked in onCreate; a non-zero value counts as setup already completed, and
     * it is set to 1 just before the six-tap handoff.
     */
    private static final String SKIP_PROFILE_OWNER_DIALOG = "skip_profile_owner_dialog";

    /**
     * Declaration order is the lookup priority: findProvisioningType returns the first constant
     * whose file exists, so SIX_TAP beats LEGACY, which beats COMMON.
     */
    private enum ProvisionType {
        SIX_TAP(SIX_TAP_PROVISION_FILE_PATH),
        LEGACY(LEGACY_PROVISION_FILE_PATH),
        COMMON(COMMON_PROVISION_FILE_PATH);

        private final String path;

        ProvisionType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private BootCompletedReceiver mBootCompletedReceiver = null;
    /**
     * Names of every work that reported onFinish, with or without an error; entries are kept
     * across Retry runs and decide the exit delay in onFinishAll.
     */
    private final ArrayList<String> mFinishedWork = new ArrayList<>();
    /**
     * Prefixed error lines from the current run; cleared once they have been shown.
     */
    private final ArrayList<String> mErrorMessages = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Change callbacks are delivered on the main looper through mHandler.
     */
    private final ProvisioningObserver mProvisioningObserver = new ProvisioningObserver(mHandler);
    private final SafeExitHandler mSafeExitHandler = new SafeExitHandler(Looper.getMainLooper(), this);

    /**
     * Stays null when no provisioning file exists, which sends onCreate straight to the exit path.
     */
    private ProvisionType mLastProvisionType;
    private LinearLayout mProgressLayout;
    private LinearLayout mErrorLayout;
    private TextView mErrorTextView;

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs; the new intent is not stored, so getIntent() keeps returning the launch
        // intent.
        super.onNewIntent(intent);

        String action = null;
        if(intent != null) {
            action = intent.getAction();
        }
        Log.d(TAG, "onNewIntent() getAction : " + action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provision);

        initializeUi();

        // Both settings default to 0 when unset, so a fresh device counts as not set up.
        boolean isProvisionSkipped = Settings.Global.getInt(getContentResolver(), SKIP_PROFILE_OWNER_DIALOG, 0) != 0;
        boolean isDeviceProvisioned = Settings.Global.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        boolean isSetupCompleted = isProvisionSkipped || isDeviceProvisioned;

        Intent intent = getIntent();
        String action = null;
        if(intent != null) {
            action = intent.getAction();
        }

        mLastProvisionType = findProvisioningType();

        // Registered before the exit decision so onDestroy always has a registration to undo,
        // whichever branch runs.
        mProvisioningObserver.startObserving();

        // Exit when setup is done, no file was found, or there is no action. For example, action
        // ACTION_PROVISION_FOR_AOSP with only provision.json present runs COMMON immediately.
        if(isSetupCompleted || mLastProvisionType == null || action == null) {
            onSafeExit();
        } else {
            Log.d(TAG, "onCreate getAction : " + action);

            // Runs before the switch, so it also happens when the action is unknown and the
            // default branch exits.
            Utils.setEnabledMobileDataForProvisioning(this, true);

            switch (action) {
                case ACTION_ZEROTOUCH_ENROLLMENT :
                case ACTION_OEM_PRE_SETUP :
                    // Run now if boot has completed, otherwise wait for the boot completed broadcast
                    if(Utils.getBootCompleteFlag(this, false)) {
                        runProvisioning(this, mLastProvisionType);
                    } else {
                        // Guards against registering a second receiver for the same activity.
                        if(mBootCompletedReceiver == null) {
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
                            mBootCompletedReceiver = new BootCompletedReceiver(mLastProvisionType);
                            registerReceiver(mBootCompletedReceiver, intentFilter);
                        }
                    }
                    break;
                case ACTION_PROVISION_FOR_AOSP :
                    runProvisioning(this, mLastProvisionType);
                    break;
                default :
                    onSafeExit();
                    break;
            }
        }
    }

    // Try to find the 6tap and 5tap(legacy json) and common json files.
    // if it exists then return its provisioning type
    private ProvisionType findProvisioningType() {
        File file;
        for(ProvisionType type : ProvisionType.values()) {
            // Returns the first match in enum order; null from the lookup or a missing file moves
            // on to the next kind.
            file = Utils.getFileIgnoreCase(type.getPath());
            if(file != null && file.exists()) {
                return type;
            }
        }
        // No file found; onCreate treats null as nothing to provision.
        return null;
    }

    private void initializeUi() {
        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mErrorLayout = (LinearLayout) findViewById(R.id.error_layout);
        mErrorTextView = (TextView) findViewById(R.id.error_textview);

        Button retryButton = findViewById(R.id.retry_button);
        // Retry restores the progress view and reruns the same kind, adding the listener to the
        // WorkingSet again.
        retryButton.setOnClickListener((View view) -> {
            mProgressLayout.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
            runProvisioning(this, mLastProvisionType);
        });
        Button closeButton = findViewById(R.id.close_button);
        // Close exits immediately through the safe-exit handler.
        closeButton.setOnClickListener((View view) -> onSafeExit());
    }

    /**
     * Shared by every failure path; it schedules no exit, so the user must press Retry or Close.
     */
    private void showErrorLayout(String msg) {
        mProgressLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorTextView.setText(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs outside the try so the shared WorkingSet singleton is reset even if unregistering
        // below throws.
        WorkingSet.get().setContinueOnFailure(true).clearWork(); // Clear work list
        try {
            mSafeExitHandler.stop();
            mProvisioningObserver.stopObserving();
            if(mBootCompletedReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch only prints it.
                unregisterReceiver(mBootCompletedReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSafeExitDelayed(int delay) {
        // start() removes any pending exit first, so the newest delay replaces an earlier one.
        mSafeExitHandler.start(delay);
    }

    private void onSafeExit() {
        mSafeExitHandler.start();
    }

    private void runProvisioning(Context context, ProvisionType type) {
        // Clears the trigger action and data on the launch intent; this same intent is later
        // passed to WizardManagerHelper.getNextIntent on exit.
        getIntent().setAction("");
        getIntent().setData(null);

        if(type == ProvisionType.SIX_TAP) {
            // Build intent
            String nfcJson = Utils.readFile(type.getPath());
            // A null read means the file could not be read, and the error panel is shown instead
            // of handing off.
            if(nfcJson == null) {
                showErrorLayout("Invalid the json file");
                return;
            }
            Intent intent = Provisioning.getActionAndExtrasForProvisioningIntent(nfcJson);
            // A null intent means no provisioning intent could be built from the JSON, and the
            // activity exits without an error panel.
            if(intent != null) {
                //Skip Owner Provisioning dialog.
                Settings.Global.putInt(getContentResolver(), SKIP_PROFILE_OWNER_DIALOG, 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishes directly, without the wizard's next intent, because the started intent
                // takes over.
                finish();
            } else {
                onSafeExit();
            }
        } else if(type == ProvisionType.LEGACY) {
            String fileName = LEGACY_PROVISION_FILE_PATH;
            String json = Utils.readFile(fileName);
            // A legacy file must have an "al" or "em" top-level key; otherwise no work is started
            // and the error panel offers Retry or Close.
            boolean hasAlKey = hasJsonKey(json, "al");
            boolean hasEmKey = hasJsonKey(json, "em");
            if (!hasAlKey && !hasEmKey) {
                showErrorLayout("Invalid the json file");
                return;
            }
            // The WorkingSet is a process-wide singleton; the listener is added on each run and
            // removes itself in onFinishAll.
            WorkingSet ws = WorkingSet.get().setContinueOnFailure(false);
            ws.addWorkingSetListener(mWorkingSetListener);
            // On success the work runs on its own and reports back through mWorkingSetListener; on
            // failure nothing runs and the panel is shown.
            if (!ws.setupWork(context, json)) {
                showErrorLayout("Invalid the json file");
            }
        } else if(type == ProvisionType.COMMON) {
            // The common kind goes straight to setupWork without a top-level key check.
            String fileName = COMMON_PROVISION_FILE_PATH;
            String json = Utils.readFile(fileName);
            WorkingSet ws = WorkingSet.get().setContinueOnFailure(false);
            ws.addWorkingSetListener(mWorkingSetListener);
            if(!ws.setupWork(context, json)) {
                showErrorLayout("Invalid the json file");
            }
        }
    }

    /**
     * Returns false when the key is absent or the text does not parse as a JSON object; parse
     * errors are only printed.
     */
    private boolean hasJsonKey(String json, String key) {
        boolean hasKey = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            hasKey = jsonObject.has(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasKey;
    }

    private final WorkingSet.WorkingSetListener mWorkingSetListener = new WorkingSet.WorkingSetListener() {

        @Override
        public void onStart(String name) {
            Log.i(TAG, "Run work : " + name);
        }

        @Override
        public void onFinish(String name, String errorMessage) {
            Log.i(TAG, "Finished work : " + name + ", message : " + errorMessage);
            mFinishedWork.add(name);
            // A null or empty message counts as success; the name was still recorded above.
            if(errorMessage != null && !errorMessage.isEmpty()) {
                // For example, work "EmInstaller" with message "timeout" becomes "EmInstaller:
                // timeout".
                errorMessage = name + ": " + errorMessage;
                Log.e(TAG, errorMessage);
                mErrorMessages.add(errorMessage);
            }
        }

        @Override
        public void onFinishAll() {
            Log.i(TAG, "Finished all works");
            // Removes itself so the listener added by a Retry run is not registered twice.
            WorkingSet.get().removeWorkingSetListener(this);
            // Errors take priority: they are shown one per line and cleared so a Retry starts with
            // an empty list, and no exit is scheduled.
            if(mErrorMessages.size() > 0) {
                String errorTotalMessage = String.join("\n", mErrorMessages);
                showErrorLayout(errorTotalMessage);
                mErrorMessages.clear();
            } else if(mFinishedWork.contains(AirWatchLegacy.class.getSimpleName())
                    || mFinishedWork.contains(EmInstaller.class.getSimpleName())) {
                // 3000 * 60 = 180000 ms, a three-minute wait when AirWatchLegacy or EmInstaller
                // ran; any other successful run exits after 5000 ms.
                onSafeExitDelayed(3000 * 60);
            } else {
                onSafeExitDelayed(5000);
            }
        }

        @Override
        public void onClear() {
            Log.i(TAG, "Cleared");
            // A cleared work list exits after 2000 ms.
            onSafeExitDelayed(2000);
        }
    };

    @Override
    public void onBackPressed() {
        // Back key is ignored
    }

    private class BootCompletedReceiver extends BroadcastReceiver {

        /**
         * Captured at registration, so the run uses the type found in onCreate.
         */
        final ProvisionType type;

        private BootCompletedReceiver(ProvisionType type) {
            this.type = type;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only adds this action; the check still ignores any other intent.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.d(TAG, "Boot completed");
                // Passes the receiver's context, which runProvisioning hands to setupWork.
                runProvisioning(context, type);
            }
        }
    }

    /** Safe exit handler, exit after a period of time **/
    private static class SafeExitHandler extends Handler {
        /**
         * Only messages with this code trigger an exit; start() and stop() manage just this code.
         */
        private static final int WHAT_SAFE_EXIT = 1000;
        private final Activity activity;

        SafeExitHandler(Looper looper, Activity activity) {
            super(looper);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == WHAT_SAFE_EXIT) {
                // Skips a message that arrives after the activity is destroyed; onDestroy also
                // removes pending ones.
                if(activity != null && !activity.isDestroyed()) {
                    try {
                        // Asks the setup wizard library for the next step with RESULT_OK; if that
                        // throws, the activity is still finished below.
                        Intent intent = WizardManagerHelper.getNextIntent(activity.getIntent(), Activity.RESULT_OK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.finish();
                }
            }
        }

        public void start() {
            // Drops any pending exit so only one is ever queued.
            stop();
            this.sendEmptyMessage(WHAT_SAFE_EXIT);
        }

        public void start(int delay) {
            stop();
            this.sendEmptyMessageDelayed(WHAT_SAFE_EXIT, delay);
        }

        public void stop() {
            this.removeMessages(WHAT_SAFE_EXIT);
        }
    }

    private class ProvisioningObserver extends ContentObserver {

        public ProvisioningObserver(Handler handler) {
            super(handler);
        }

        public void startObserving() {
            // Watches only the DEVICE_PROVISIONED global setting URI, not its descendants.
            getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED),
                    false, this);
        }

        public void stopObserving() {
            getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);

            boolean provisioned = Settings.Global.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
            // On provisioning the pending safe exit is cancelled and the activity finishes without
            // starting the wizard's next intent.
            if(provisioned) {
                mSafeExitHandler.stop();
                stopObserving();
                finish();
            }
        }
    }
}
