// Stand-in of the Samsung Health data SDK (com.samsung.android.sdk.healthdata), which no registry
// serves, and of the Samsung Health app behind it, which keeps the user's data on the phone: only the
// members that the plug-in calls. What the app keeps lives with the application (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Reads the records of a data type. */
public class HealthDataResolver {

    /** Which data type to read, and which of its properties. */
    public static class ReadRequest {
        private final String mDataType;
        private final String[] mProperties;

        private ReadRequest(String dataType, String[] properties) {
            mDataType = dataType;
            mProperties = properties;
        }

        public static class Builder {
            private String mDataType;
            private String[] mProperties;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public Builder setProperties(String[] properties) {
                mProperties = properties;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(mDataType, mProperties);
            }
        }
    }

    public static class ReadResult {
        private final Cursor mCursor;

        ReadResult(Cursor cursor) {
            mCursor = cursor;
        }

        public Cursor getResultCursor() {
            return mCursor;
        }
    }

    private final HealthDataStore mStore;

    public HealthDataResolver(HealthDataStore store, Handler handler) {
        mStore = store;
    }

    /**
     * The requested properties are the columns, with a row for each record of the data type in the
     * order they came in; a property that a record lacks reads null.
     */
    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        HealthDataStore.Data data = HealthDataStore.connectedData(mStore);
        HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(
                request.mDataType, HealthPermissionManager.PermissionType.READ);
        if (!data.grants.contains(key)) {
            throw new SecurityException("No READ permission on " + request.mDataType);
        }
        MatrixCursor cursor = new MatrixCursor(request.mProperties);
        List<JSONObject> records = data.records.getOrDefault(request.mDataType, Collections.emptyList());
        for (JSONObject record : records) {
            Object[] row = new Object[request.mProperties.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = record.isNull(request.mProperties[i]) ? null : record.opt(request.mProperties[i]);
            }
            cursor.addRow(row);
        }
        return new HealthResultHolder<>(new ReadResult(cursor));
    }
}
