// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

/** Why a store could not connect. */
public class HealthConnectionErrorResult {
    /** The SDK was not initialized for the application before connectService. */
    public static final int NOT_INITIALIZED = 1;

    private final int mErrorCode;

    HealthConnectionErrorResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
