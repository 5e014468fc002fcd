// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

/** Holds the answer of a request and hands it, later on the main looper, to the listener that is set. */
public class HealthResultHolder<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final T mResult;

    HealthResultHolder(T result) {
        mResult = result;
    }

    public void setResultListener(ResultListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(mResult));
    }
}
