/*
 * Blocks a caller until the device has a validated network or a timeout passes. waitForConnected
 * returns at once if the active network is already validated. Otherwise it registers itself for
 * validated networks, arms a delayed handler message, and waits on a lock. Whichever comes first,
 * onCapabilitiesChanged calling abort(true) or the handler calling abort(false), sets mConnected
 * and wakes the waiter.
 */
package device.apps.scan2set.util;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager mConnectivityManager;
    private final Object mLock = new Object();
    /**
     * A Handler built without a Looper binds to the constructing thread's looper. That thread
     * needs a looper and must not be the one blocked in waitForConnected, or the timeout cannot
     * fire.
     */
    private final Handler mTimeoutHandler = new Handler(message -> abort(false));
    private boolean mConnected = false;

    public NetworkMonitor(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Only the validated capability matters; other capability changes leave the waiter asleep.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            abort(true);
        }
    }

    /**
     * The result is simply the flag passed in; being public also lets callers end a wait early.
     */
    public boolean abort(boolean connected) {
        synchronized (mLock) {
            mConnected = connected;
            mLock.notifyAll();
            return mConnected;
        }
    }

    public boolean waitForConnected(int timeout) {
        // This fast path runs without the lock; when the active network is already validated, no
        // callback is registered.
        mConnected = isCurrentlyConnected();
        if (!mConnected) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    .build();

            // Registered under the lock, so neither the callback nor the timeout can notify
            // before the wait begins.
            synchronized (mLock) {
                mConnectivityManager.registerNetworkCallback(request, this);
                // The timeout is in milliseconds, as sendEmptyMessageDelayed expects, so 30000
                // waits at most about 30 seconds.
                mTimeoutHandler.sendEmptyMessageDelayed(0, timeout);
                try {
                    // A single wait with no loop: the first notify from either source ends it.
                    mLock.wait();
                    // Removes the pending timeout and unregisters this callback, so a later call
                    // can register it again. The outcome is read before the lock is released.
                    mTimeoutHandler.removeMessages(0);
                    mConnectivityManager.unregisterNetworkCallback(this);
                    return mConnected;
                } catch (Exception ignored) {
                }
            }
        }
        return mConnected;

    }

    private boolean isCurrentlyConnected() {
        Network network = mConnectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        // Returns false when there is no active network or its capabilities are unavailable.
        return false;
    }

}
