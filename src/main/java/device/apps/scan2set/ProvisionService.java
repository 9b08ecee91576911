/*
 * While the device is not provisioned, keeps the barcode scanner on and launches MainActivity when
 * a scan is read. PROVISION_SERVICE_CREATE starts a worker thread that stores the first-boot
 * scanner state, enables decoding, waits for the scanner to report on, saves the result type and
 * sets it to 0, then registers the scan receiver and a settings observer. The receiver keeps the
 * last scan broadcast and, for real scans while scan2set is on top, restarts the service with
 * PROVISION_SERVICE_CALL_SCAN2SET, which reads the decode result and opens MainActivity. Once
 * provisioning completes, the observer restores the scanner state and result type and stops the
 * service; PROVISION_SERVICE_BROADCAST_SCANNER replays the saved scan.
 */
package device.apps.scan2set;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import device.apps.scan2set.util.DeviceProvisionUtils;
import device.apps.scan2set.util.Utils;
import device.common.DecodeResult;
import device.internal.Information;
import device.sdk.ScanManager;

public class ProvisionService extends Service {

    private static final String TAG = ProvisionService.class.getSimpleName();

    public static final String PROVISION_SERVICE_CREATE = "PROVISION_SERVICE_CREATE";
    public static final String PROVISION_SERVICE_REGISTER_RECEIVER = "PROVISION_SERVICE_REGISTER_RECEIVER";
    public static final String PROVISION_SERVICE_CALL_SCAN2SET = "PROVISION_SERVICE_CALL_SCAN2SET";
    public static final String PROVISION_SERVICE_BROADCAST_SCANNER = "PROVISION_SERVICE_BROADCAST_SCANNER";
    /**
     * Preference key holding whether the scanner was on at first boot; read back when provisioning
     * completes.
     */
    public static final String BOOT_EVENT = "FIRST_SCANNER_STATE";
    /**
     * Boolean extra of PROVISION_SERVICE_CREATE, handed to createService as isBoot.
     */
    public static final String FIRST_SCANNER_ENABLED = "FIRST_SCANNER_STATE";
    /**
     * Extra key marking a replayed scan intent so the receiver does not treat it as a new scan.
     */
    public static final String SERVICE_SELF_BROADCAST = "SERVICE_SELF_BROADCAST";

    /**
     * Set to null by the observer after restoring scanner settings; createService and onChange
     * create a new one when it is null.
     */
    private ScanManager mScanManager = new ScanManager();
    private Handler mHandler;
    private ScanTrasferReceiver scanTrasferReceiver = null;
    private ProvisionSettingsObserver provisionSettingsObserver = null;
    /**
     * Last scan broadcast received; broadcastScanner re-sends it.
     */
    private Intent saveScanIntent = null;

    private final int THREAD_SLEEP_DELAY_SCAN_SERVICE = 2000;
    private final int THREAD_SLEEP = 2000;
    /**
     * Compared with DecodeResult.toString() to tell a failed read apart from a decoded scan.
     */
    private final String DECODE_READ_FAIL = "READ_FAIL";
    private final int EXTRA_SELF_BROADCAST = 1;
    /**
     * Result type restored after provisioning; 2 is used when none was saved or the saved value
     * was 0.
     */
    private int mSavedResultType = 2;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if(action != null) {
                Log.d(TAG, "ProvisionService onStartCommand : " + action);

                switch (action) {
                    case PROVISION_SERVICE_CREATE:
                        createService(intent.getBooleanExtra(FIRST_SCANNER_ENABLED, false));
                        break;
                    case PROVISION_SERVICE_REGISTER_RECEIVER:
                        registerReceiver();
                        break;
                    case PROVISION_SERVICE_CALL_SCAN2SET:
                        try {
                            // If a result was read and the device is not provisioned, start Main activity.
                            DecodeResult decodeResult = new DecodeResult();
                            // Fills decodeResult with the most recent decode; the activity is
                            // launched only for a successful read on an unprovisioned device.
                            mScanManager.aDecodeGetResult(decodeResult);
                            if(!decodeResult.toString().equals(DECODE_READ_FAIL)) {
                                if(!DeviceProvisionUtils.isProvisioned(getApplicationContext())) {
                                    callScan2Set();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case PROVISION_SERVICE_BROADCAST_SCANNER:
                        broadcastScanner();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (scanTrasferReceiver != null) {
                unregisterReceiver(scanTrasferReceiver);
                scanTrasferReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createService(boolean isBoot) {
        // Recreated here because the observer sets the field to null after restoring settings.
        if (mScanManager == null) {
            mScanManager = new ScanManager();
        }
        // Created on the calling thread, where onStartCommand runs, so the observer's callbacks
        // are posted there rather than on the worker thread.
        mHandler = new Handler();
        new Thread() {
            public void run() {
                try {
                    // Waits 2000 ms before touching the scanner.
                    Thread.sleep(THREAD_SLEEP_DELAY_SCAN_SERVICE);
                    if (isBoot) {    //First boot event
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Records the scanner state before this service enables it, so the
                        // original state can be restored once provisioned.
                        editor.putBoolean(BOOT_EVENT, isScannerOn());
                        editor.apply();
                    }

                    if (!DeviceProvisionUtils.isProvisioned(getApplicationContext())) {    // If not provisioned already
                        mScanManager.aDecodeSetDecodeEnable(1);

                        // Wait until the scanner is on or the device gets provisioned
                        while (true) {
                            Thread.sleep(1000);
                            //Check Device is provisioned already
                            if (DeviceProvisionUtils.isProvisioned(getApplicationContext())) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                boolean firstBootScannerOn = sharedPref.getBoolean(BOOT_EVENT, false);
                                // Restores the state stored at first boot, defaulting to off when
                                // none was stored.
                                mScanManager.aDecodeSetDecodeEnable(firstBootScannerOn? 1 : 0);
                                return;
                            }

                            if (!isScannerOn()) {
                                continue;
                            }

                            Log.d(TAG, "mScanManager.aDecodeGetDecodeEnable() : " + mScanManager.aDecodeGetDecodeEnable());

                            // Save the current result type and switch it to 0 until provisioning finishes
                            int resultType = mScanManager.aDecodeGetResultType();
                            // For example, a current type of 1 is saved as 1, while 0 is saved as
                            // 2.
                            mSavedResultType = resultType != 0 ? resultType : 2;
                            mScanManager.aDecodeSetResultType(0);
                            break;
                        }

                        // Reached only after the scanner is on and the device is still
                        // unprovisioned.
                        registerReceiver();
                        provisionSettingsObserver = new ProvisionSettingsObserver(mHandler, ProvisionService.this);
                        provisionSettingsObserver.startObserving();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private boolean isScannerOn() {
        // A decode-enable value of 1 means on; any other value counts as off.
        return mScanManager.aDecodeGetDecodeEnable() == 1;
    }

    private void registerReceiver() {
        if (scanTrasferReceiver == null) {
            scanTrasferReceiver = new ScanTrasferReceiver();
        }
        // Listens for the scanner's user-message broadcast, which the receiver stores and may
        // answer with a scan2set launch.
        IntentFilter scanTriggerFilter = new IntentFilter("device.common.USERMSG");
        registerReceiver(scanTrasferReceiver, scanTriggerFilter);
    }

    private void callScan2Set() {
        // Explicit component plus the PROVISION_SERVICE_CALL_SCAN2SET action, replacing
        // ACTION_MAIN, so MainActivity can tell the launch came from this service.
        ComponentName component = new ComponentName("device.apps.scan2set", "device.apps.scan2set.MainActivity");
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.setAction(PROVISION_SERVICE_CALL_SCAN2SET);
        i.setComponent(component);
        startActivity(i);
    }

    private void broadcastScanner() {
        // Does nothing until at least one scan broadcast has been received.
        if (saveScanIntent != null) {
            // Marks the intent so the receiver stores it but does not start another launch.
            saveScanIntent.putExtra(SERVICE_SELF_BROADCAST, EXTRA_SELF_BROADCAST);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Waits 2000 ms before replaying; an interruption is only printed and the
                        // broadcast is still sent.
                        Thread.sleep(THREAD_SLEEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBroadcast(saveScanIntent);
                }
            }.start();
        }
    }

    private void stopService() {
        stopSelf();
    }

    private boolean isScannerOnByDefault() {
        // True on Android 12 and later, on Android 11 only for the two listed base-model numbers,
        // otherwise false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            int productNumber = Information.getInstance().getMajorNumberOfBaseModel();
            return productNumber == 56 || productNumber == 86;
        }
        return false;
    }

    public class ScanTrasferReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the device is provisioned, any further scan stops the service instead.
            if (DeviceProvisionUtils.isProvisioned(context)) {
                stopSelf();
                return;
            }

            // Stored even for replayed intents, so the next replay re-sends the latest one.
            saveScanIntent = intent;

            // Only scans that are not replays, and only while scan2set is the top application,
            // restart the service to read the result and launch MainActivity.
            if((saveScanIntent.getIntExtra(SERVICE_SELF_BROADCAST, 0) != EXTRA_SELF_BROADCAST) && Utils.isTopApplication(ProvisionService.this, "device.apps.scan2set")) {
                Intent newIntent = new Intent(ProvisionService.this, ProvisionService.class);
                newIntent.setAction(PROVISION_SERVICE_CALL_SCAN2SET);
                startService(newIntent);
            }
        }
    }

    public class ProvisionSettingsObserver extends ContentObserver {

        private final static int PROVISION_COMPLETE = 1;

        private Context mContext;

        public ProvisionSettingsObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        public void startObserving() {
            mContext.getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, this);
        }

        public void stopObserving() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            //Check Device is provisioned already
            if (DeviceProvisionUtils.isProvisioned(mContext)) {
                if (mScanManager == null) {
                    mScanManager = new ScanManager();
                }

                // A non-zero "user_scanner_on" global setting keeps the scanner enabled after
                // provisioning.
                boolean scannerOnDefaultByAirwatchAgent = Settings.Global.getInt(mContext.getContentResolver(), "user_scanner_on", 0) != 0;
                Log.d("AAAA", "----Scanner on by agent : " + scannerOnDefaultByAirwatchAgent +
                    " isAmazon : " + Utils.isAmazon() + " Scanner on by default : " + isScannerOnByDefault());
                // Decoding is turned off only when none of the three keep-on conditions hold.
                if(!Utils.isAmazon() && !scannerOnDefaultByAirwatchAgent && !isScannerOnByDefault()) {    //Don't turn off scanner for amazon fireos
                    mScanManager.aDecodeSetDecodeEnable(0);
                }
                // Puts back the result type saved before it was forced to 0.
                mScanManager.aDecodeSetResultType(mSavedResultType);
                mScanManager = null;
                try {
                    // Unregistering is wrapped because the receiver may already be gone; failures
                    // are only printed.
                    unregisterReceiver(scanTrasferReceiver);
                    scanTrasferReceiver = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopObserving();
                // Stops observing and then stops the service, ending the provisioning watch.
                stopService();
            }
        }
    }
}
