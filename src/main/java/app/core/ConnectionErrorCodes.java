/*
 * Lists the error code strings that count as connection failures and checks a code against them by
 * exact, case-sensitive match; a null code is never a connection error.
 */
package app.core;

public abstract class ConnectionErrorCodes {
    public static final String[] errorCodes = {
        "CONNECTION_LOST",
        "WIFI_LOST",
        "CAUSE_CONNECTION_FAIL",
        "CAUSE_SOCKET_CLOSED"
    };

    public static boolean isConnectionError(String errorCode) {
        if (errorCode == null) return false;
        for (String connectionError : errorCodes) {
            if (connectionError.equals(errorCode)) {
                return true;
            }
        }
        return false;
    }
}
