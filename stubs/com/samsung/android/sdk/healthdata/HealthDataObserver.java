// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

/** Told of each record of the data type it was added for. */
public abstract class HealthDataObserver {

    public HealthDataObserver(Handler handler) {
    }

    public abstract void onChange(String dataTypeName);

    public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
        HealthDataStore.connectedData(store).observers.put(observer, dataType);
    }

    public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        HealthDataStore.connectedData(store).observers.remove(observer);
    }
}
