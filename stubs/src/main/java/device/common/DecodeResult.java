// Stand-in for the device maker's scanner SDK result holder (device.common.DecodeResult), written
// from this project's callers for builds and tests: not the maker's code.
package device.common;

public class DecodeResult {
    private static final String READ_FAIL = "READ_FAIL";

    private String mText;

    public DecodeResult() {
    }

    /** Filled by the stand-in ScanManager.aDecodeGetResult; null means nothing was read. */
    public void setText(String text) {
        mText = text;
    }

    /** The decoded text, or "READ_FAIL" when nothing was read. */
    @Override
    public String toString() {
        return (mText != null) ? mText : READ_FAIL;
    }
}
