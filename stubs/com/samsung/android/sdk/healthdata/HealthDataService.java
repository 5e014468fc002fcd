// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.content.Context;

/** Initializes the SDK for the application of the given context. */
public class HealthDataService {

    public void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        HealthDataStore.dataOf(context).initialized = true;
    }
}
