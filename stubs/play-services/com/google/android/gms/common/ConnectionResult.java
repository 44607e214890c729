// Stand-in for Google Play services' ConnectionResult, written for this app's calls.
package com.google.android.gms.common;

/**
 * The outcome of a connection attempt: an error code, SUCCESS when the connection worked.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
