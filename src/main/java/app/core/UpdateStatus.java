/*
 * Four update-check outcomes with stable integer codes for storage. fromCode maps a code back to
 * its constant and returns UNKNOWN for any code not listed, such as 7.
 */
package app.core;

public enum UpdateStatus {
    UNKNOWN(0),
    UP_TO_DATE(1),
    UPDATE_AVAILABLE(2),
    FAILED(3);

    private final int code;

    UpdateStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static UpdateStatus fromCode(int code) {
        for (UpdateStatus updateStatus : UpdateStatus.values()) {
            if (code == updateStatus.getCode()) {
                return updateStatus;
            }
        }
        return UNKNOWN;
    }
}
