// Stand-in for the device maker's SDK device information (device.sdk.Information), read from
// system properties for builds and tests, written from this project's callers: not the maker's code.
package device.sdk;

import android.os.RemoteException;

public class Information {
    /** System property holding the device's major number (decimal or 0x hex); default 0. */
    public static final String MAJOR_NUMBER_PROPERTY = "scan2set.device.majorNumber";
    /** System property holding the device's part number; default "". */
    public static final String PART_NUMBER_PROPERTY = "scan2set.device.partNumber";

    private static Information sInstance;

    public static synchronized Information getInstance() {
        if (sInstance == null) {
            sInstance = new Information();
        }
        return sInstance;
    }

    public int getMajorNumber() throws RemoteException {
        return Integer.getInteger(MAJOR_NUMBER_PROPERTY, 0);
    }

    public String getPartNumber() {
        return System.getProperty(PART_NUMBER_PROPERTY, "");
    }
}
