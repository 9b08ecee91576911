/*
 * Lists the startup failure kinds, each bound to a string resource shown to the user.
 */
package device.apps.scan2set.exception;

import androidx.annotation.StringRes;

import device.apps.scan2set.R;

public enum ErrorCode {
    FAIL_CREATE_DIR(R.string.fail_create_dir),
    INVALID_IMAGE_DEPT(R.string.fail_boot_logo_invalid_dept),
    INVALID_IMAGE_SIZE(R.string.fail_boot_logo_invalid_size),
    INVALID_IMAGE_FILE(R.string.fail_boot_logo_image_file),
    UNKNOWN(R.string.unknown);

    private final int resId;

    ErrorCode(@StringRes int resId) {
        this.resId = resId;
    }

    /**
     * Yields a resource id, not text; callers resolve it with Context.getString.
     */
    @StringRes
    public int getMessageResourceId() {
        return this.resId;
    }
}
