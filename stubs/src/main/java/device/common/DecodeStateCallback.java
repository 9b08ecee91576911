// Stand-in for the device maker's scanner SDK state callback (device.common.DecodeStateCallback),
// written from this project's callers for builds and tests: not the maker's code.
package device.common;

import android.os.Handler;

public abstract class DecodeStateCallback {
    private final Handler mHandler;

    public DecodeStateCallback() {
        this(null);
    }

    public DecodeStateCallback(Handler handler) {
        mHandler = handler;
    }

    /** The handler states are posted to; null means the thread that changed the state calls in. */
    public Handler getHandler() {
        return mHandler;
    }

    /** The decoder state: 2 when the decoder is on, 4 when it is off. */
    public abstract void onChangedState(int state);
}
