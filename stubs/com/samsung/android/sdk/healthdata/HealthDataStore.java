// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** A connection of the app to the data that the phone keeps for it. */
public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    /** What the phone keeps for one application, shared by every store of it. */
    static final class Data {
        boolean initialized;
        final Set<HealthPermissionManager.PermissionKey> grants = new HashSet<>();
        final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
        final Map<HealthDataObserver, String> observers = new LinkedHashMap<>();
    }

    private static final Map<Context, Data> DATA = new WeakHashMap<>();

    static synchronized Data dataOf(Context context) {
        return DATA.computeIfAbsent(context.getApplicationContext(), application -> new Data());
    }

    /** The data of a store that is connected. */
    static Data connectedData(HealthDataStore store) {
        if (store == null || !store.mConnected) {
            throw new IllegalStateException("The health data store is not connected");
        }
        return store.mData;
    }

    private final Data mData;
    private final ConnectionListener mListener;
    private boolean mConnected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        mData = dataOf(context);
        mListener = listener;
    }

    public void connectService() {
        if (!mData.initialized) {
            mListener.onConnectionFailed(new HealthConnectionErrorResult(HealthConnectionErrorResult.NOT_INITIALIZED));
            return;
        }
        mConnected = true;
        mListener.onConnected();
    }

    public void disconnectService() {
        mConnected = false;
        mListener.onDisconnected();
    }

    /**
     * Not called by the plug-in: puts in a record of the data type, as the user or a watch would,
     * and tells each observer added for that data type.
     */
    public static void insert(Context context, String dataType, JSONObject values) {
        Data data = dataOf(context);
        data.records.computeIfAbsent(dataType, type -> new ArrayList<>()).add(values);
        List<HealthDataObserver> told = new ArrayList<>();
        for (Map.Entry<HealthDataObserver, String> entry : data.observers.entrySet()) {
            if (entry.getValue().equals(dataType)) {
                told.add(entry.getKey());
            }
        }
        for (HealthDataObserver observer : told) {
            observer.onChange(dataType);
        }
    }
}
