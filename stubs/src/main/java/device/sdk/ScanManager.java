// Stand-in for the device maker's scanner SDK (device.sdk.ScanManager): plays the scanner device
// and its service for builds and tests, written from this project's callers: not the maker's code.
package device.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import device.common.DecodeResult;
import device.common.DecodeStateCallback;

public class ScanManager {
    private static final String TAG = "ScanManager";

    /**
     * System property naming a file that holds the barcode in front of the scanner. Each trigger-on
     * reads the whole file (UTF-8) as the decoded text; no property, no file or an empty file means
     * nothing was read.
     */
    public static final String BARCODE_FILE_PROPERTY = "scan2set.scanner.barcode";

    /** Sent after each read; EXTRA_USERMSG is true when a code was read. */
    public static final String ACTION_USERMSG = "device.common.USERMSG";
    public static final String EXTRA_USERMSG = "EXTRA_USERMSG";

    private static final int STATE_ON = 2;
    private static final int STATE_OFF = 4;
    private static final int DEFAULT_RESULT_TYPE = 2;
    private static final int DEFAULT_TRIGGER_MODE = 0;
    private static final int DEFAULT_BEEP_ENABLE = 1;

    // One scanner, shared by every ScanManager.
    private static final Object sLock = new Object();
    private static final ArrayList<DecodeStateCallback> sCallbacks = new ArrayList<>();
    private static final HashMap<Integer, Integer> sSymEnable = new HashMap<>();
    private static int sDecodeEnable = 1;
    private static int sResultType = DEFAULT_RESULT_TYPE;
    private static int sTriggerMode = DEFAULT_TRIGGER_MODE;
    private static int sBeepEnable = DEFAULT_BEEP_ENABLE;
    private static String sResult;
    private static ScanManager sInstance;

    public ScanManager() {
    }

    public static synchronized ScanManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScanManager();
        }
        return sInstance;
    }

    public void aDecodeSetDecodeEnable(int enable) {
        ArrayList<DecodeStateCallback> callbacks;
        synchronized (sLock) {
            int value = (enable == 1) ? 1 : 0;
            if (sDecodeEnable == value) {
                return;
            }
            sDecodeEnable = value;
            callbacks = new ArrayList<>(sCallbacks);
        }
        Log.d(TAG, "aDecodeSetDecodeEnable : " + enable);
        int state = currentState();
        for (DecodeStateCallback callback : callbacks) {
            notifyState(callback, state);
        }
    }

    public int aDecodeGetDecodeEnable() {
        synchronized (sLock) {
            return sDecodeEnable;
        }
    }

    public void aDecodeSetResultType(int type) {
        synchronized (sLock) {
            sResultType = type;
        }
    }

    public int aDecodeGetResultType() {
        synchronized (sLock) {
            return sResultType;
        }
    }

    public void aDecodeSetTriggerMode(int mode) {
        synchronized (sLock) {
            sTriggerMode = mode;
        }
    }

    public void aDecodeSetBeepEnable(int enable) {
        synchronized (sLock) {
            sBeepEnable = enable;
        }
    }

    public void aDecodeSymSetEnable(int symbology, int enable) {
        synchronized (sLock) {
            sSymEnable.put(symbology, enable);
        }
    }

    public void aDecodeSetDefaultAll() {
        synchronized (sLock) {
            sResultType = DEFAULT_RESULT_TYPE;
            sTriggerMode = DEFAULT_TRIGGER_MODE;
            sBeepEnable = DEFAULT_BEEP_ENABLE;
            sSymEnable.clear();
        }
    }

    /** Trigger on reads the barcode at once and broadcasts the outcome; trigger off does nothing. */
    public void aDecodeSetTriggerOn(int on) {
        if (on != 1) {
            return;
        }
        String text;
        synchronized (sLock) {
            if (sDecodeEnable != 1) {
                Log.w(TAG, "aDecodeSetTriggerOn : decoder is off");
                return;
            }
            sResult = readBarcode();
            text = sResult;
        }
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            Log.w(TAG, "aDecodeSetTriggerOn : no application to broadcast from");
            return;
        }
        Intent intent = new Intent(ACTION_USERMSG);
        intent.putExtra(EXTRA_USERMSG, text != null);
        context.sendBroadcast(intent);
    }

    public void aDecodeGetResult(DecodeResult result) {
        synchronized (sLock) {
            result.setText(sResult);
        }
    }

    /** A newly registered callback hears the current state. */
    public void aRegisterDecodeStateCallback(DecodeStateCallback callback) {
        synchronized (sLock) {
            if (!sCallbacks.contains(callback)) {
                sCallbacks.add(callback);
            }
        }
        notifyState(callback, currentState());
    }

    public void aUnregisterDecodeStateCallback(DecodeStateCallback callback) {
        synchronized (sLock) {
            sCallbacks.remove(callback);
        }
    }

    private static int currentState() {
        synchronized (sLock) {
            return (sDecodeEnable == 1) ? STATE_ON : STATE_OFF;
        }
    }

    private static void notifyState(final DecodeStateCallback callback, final int state) {
        Handler handler = callback.getHandler();
        if (handler == null) {
            callback.onChangedState(state);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onChangedState(state);
            }
        });
    }

    private static String readBarcode() {
        String path = System.getProperty(BARCODE_FILE_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            return (data.length > 0) ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Log.w(TAG, "readBarcode : " + e);
            return null;
        }
    }
}
