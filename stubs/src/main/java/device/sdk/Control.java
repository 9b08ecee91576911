// Stand-in for the device maker's SDK device control (device.sdk.Control): keeps what is set, for
// builds and tests, written from this project's callers: not the maker's code.
package device.sdk;

public class Control {
    private static Control sInstance;

    private int mScreenOffTimeout;
    private boolean mDhcpNtpServer;
    private String mNtpServer;
    private boolean mInternetAccessCheck;

    public static synchronized Control getInstance() {
        if (sInstance == null) {
            sInstance = new Control();
        }
        return sInstance;
    }

    public void setScreenOffTimeout(int timeout) {
        mScreenOffTimeout = timeout;
    }

    public void setDhcpNtpServer(boolean enable) {
        mDhcpNtpServer = enable;
    }

    public void setNtpServer(String server) {
        mNtpServer = server;
    }

    public void setInternetAccessCheck(boolean enable) {
        mInternetAccessCheck = enable;
    }
}
