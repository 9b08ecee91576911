// Stand-in for the device maker's internal device information (device.internal.Information), read
// from system properties for builds and tests, written from this project's callers: not the maker's code.
package device.internal;

public class Information {
    /**
     * System property holding the base model's major number (decimal or 0x hex); without it, the
     * device's own major number (device.sdk.Information.MAJOR_NUMBER_PROPERTY, default 0).
     */
    public static final String BASE_MODEL_MAJOR_NUMBER_PROPERTY = "scan2set.device.baseModelMajorNumber";

    private static Information sInstance;

    public static synchronized Information getInstance() {
        if (sInstance == null) {
            sInstance = new Information();
        }
        return sInstance;
    }

    public int getMajorNumberOfBaseModel() {
        return Integer.getInteger(BASE_MODEL_MAJOR_NUMBER_PROPERTY,
                Integer.getInteger(device.sdk.Information.MAJOR_NUMBER_PROPERTY, 0));
    }
}
