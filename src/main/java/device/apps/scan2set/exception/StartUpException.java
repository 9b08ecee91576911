/*
 * Unchecked exception pairing an ErrorCode with a message; the one-argument form sets an empty
 * message rather than null.
 */
package device.apps.scan2set.exception;

import androidx.annotation.NonNull;

public class StartUpException extends RuntimeException {
    private final ErrorCode mErrorCode;

    public StartUpException(@NonNull ErrorCode errorCode) {
        this(errorCode, "");
    }

    public StartUpException(@NonNull ErrorCode errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    @NonNull
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }
}
