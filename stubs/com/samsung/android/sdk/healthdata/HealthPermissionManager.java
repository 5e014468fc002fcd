// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Checks and asks for the user's permissions on data types. */
public class HealthPermissionManager {

    public enum PermissionType { READ }

    /** A permission on one data type; equal when both the data type and the type are. */
    public static class PermissionKey {
        private final String mDataType;
        private final PermissionType mPermissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            mDataType = dataType;
            mPermissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).mDataType.equals(mDataType)
                    && ((PermissionKey) o).mPermissionType == mPermissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDataType, mPermissionType);
        }
    }

    /** The answer to a request: its status and, for each key asked for, whether it is granted. */
    public static class PermissionResult {
        public static final int STATUS_SUCCESSFUL = 1;

        private final int mStatus;
        private final Map<PermissionKey, Boolean> mResultMap;

        PermissionResult(int status, Map<PermissionKey, Boolean> resultMap) {
            mStatus = status;
            mResultMap = resultMap;
        }

        public int getStatus() {
            return mStatus;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return mResultMap;
        }
    }

    private final HealthDataStore mStore;

    public HealthPermissionManager(HealthDataStore store) {
        mStore = store;
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Set<PermissionKey> grants = grantsFor(keys);
        Map<PermissionKey, Boolean> resultMap = new HashMap<>();
        for (PermissionKey key : keys) {
            resultMap.put(key, grants.contains(key));
        }
        return resultMap;
    }

    /** Plays the user, who grants every key asked for. */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        Set<PermissionKey> grants = grantsFor(keys);
        Map<PermissionKey, Boolean> resultMap = new HashMap<>();
        for (PermissionKey key : keys) {
            grants.add(key);
            resultMap.put(key, true);
        }
        return new HealthResultHolder<>(new PermissionResult(PermissionResult.STATUS_SUCCESSFUL, resultMap));
    }

    private Set<PermissionKey> grantsFor(Set<PermissionKey> keys) {
        Set<PermissionKey> grants = HealthDataStore.connectedData(mStore).grants;
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("No permission key given");
        }
        return grants;
    }
}
