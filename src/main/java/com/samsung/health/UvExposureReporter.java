/*
 * Serves the uv_exposure health data type to Cordova callers through one shared instance built on
 * a HealthDataStore. getCurrentEntry starts an asynchronous read, and mCurrentEntryListener
 * answers with the fields of the result's last row as one JSON object, or with an ERROR result
 * when there is none. addObserver registers mObserver and keeps the caller's context open for
 * change notifications, and removeObserver unregisters it. isObserverAdded carries the
 * registration state between them, so repeated adds or removes answer without touching the store.
 */
package com.samsung.health;

import android.database.Cursor;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clone always throws, so the single instance cannot be copied through Cloneable.
 */
public class UvExposureReporter implements Cloneable {

    /**
     * Volatile, so the unlocked read in getInstance sees a fully constructed instance.
     */
    private static volatile UvExposureReporter instance = null;

    private final HealthDataStore mStore;
    /**
     * Context answered by mCurrentEntryListener; set before each read and again by that read's own
     * listener when the result arrives.
     */
    private CallbackContext mCurrentCallbackContext;
    /**
     * Receives every change notification; each addObserver call replaces it.
     */
    private CallbackContext mObserveChangeCallbackContext;

    /**
     * Set only after the store accepts the observer and cleared only after it is removed, so it
     * prevents double registration and removal of an observer that was never added.
     */
    private boolean isObserverAdded;

    private UvExposureReporter(HealthDataStore store) {
        mStore = store;
        this.isObserverAdded = false;
    }

    /**
     * The store matters only on the first call; every later call returns that first instance
     * whatever store it passes.
     */
    public static UvExposureReporter getInstance(HealthDataStore store) {
        if (instance == null) {
            synchronized (UvExposureReporter.class) {
                if (instance == null) {
                    instance = new UvExposureReporter(store);
                }
            }
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * onChange forwards the changed type name with keep-callback set, so the context from
     * addObserver keeps receiving one result per change.
     */
    private final HealthDataObserver mObserver = new HealthDataObserver(null) {

        @Override
        public void onChange(String dataTypeName) {
            JSONObject dataObj = new JSONObject();
            try{
                dataObj.put("healthdatatype",dataTypeName);
                dataObj.put("message", "data type value changed");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(true);
                mObserveChangeCallbackContext.sendPluginResult(pr);
            }catch (JSONException jsonEx){
                mObserveChangeCallbackContext.error( jsonEx.getMessage());
            }
        }
    };

    public void addObserver(CallbackContext callbackContext) {
        // Set before registration so an early change notification has a context, and replaced on
        // every call, so the newest caller takes over notifications.
        mObserveChangeCallbackContext = callbackContext;
        if(!isObserverAdded){
            JSONObject dataObj = new JSONObject();
            try{
                // If the store rejects the observer, the flag below stays false and the caller
                // gets the exception message as an error.
                HealthDataObserver.addObserver(mStore, "com.samsung.health.uv_exposure", mObserver);
                isObserverAdded = true;
                dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                dataObj.put("message", "observer successfully added");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(true);
                mObserveChangeCallbackContext.sendPluginResult(pr);
            }catch (IllegalArgumentException e) {
                callbackContext.error( e.getMessage());
            }catch (IllegalStateException e) {
                callbackContext.error(e.getMessage());
            }catch (JSONException jsonEx){
                mObserveChangeCallbackContext.error( jsonEx.getMessage());
            }
        }else{
            // Already registered: no second registration happens, and the new caller gets an OK
            // reply kept open for later changes.
            JSONObject dataObj = new JSONObject();
            try{
                dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                dataObj.put("message", "observer already added");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(true);
                mObserveChangeCallbackContext.sendPluginResult(pr);
            }catch (IllegalArgumentException e) {
                callbackContext.error(e.getMessage());
            }catch (IllegalStateException e) {
                callbackContext.error(e.getMessage());
            }catch (JSONException jsonEx){
                mObserveChangeCallbackContext.error( jsonEx.getMessage());
            }

        }
    }

    /**
     * With no registered observer the reply is an ERROR result saying "Observer not added"; in
     * both branches the caller's callback is closed, and the notification context is left as it
     * was.
     */
    public void removeObserver(CallbackContext callbackContext) {
        if(isObserverAdded){
            JSONObject dataObj = new JSONObject();
            try{
                HealthDataObserver.removeObserver(mStore, mObserver);
                isObserverAdded = false;
                dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                dataObj.put("message", "Observer successfully removed");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(false);
                callbackContext.sendPluginResult(pr);
            }catch (IllegalArgumentException e) {
                callbackContext.error(e.getMessage());
            }catch (IllegalStateException e) {
                callbackContext.error(e.getMessage());
            }catch (JSONException jsonEx){
                callbackContext.error(jsonEx.getMessage());
            }
        }else{
            JSONObject dataObj = new JSONObject();
            try{
                dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                dataObj.put("message", "Observer not added");
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, dataObj);
                pr.setKeepCallback(false);
                callbackContext.sendPluginResult(pr);
            }catch (JSONException jsonEx){
                callbackContext.error( jsonEx.getMessage());
            }
        }
    }

    /**
     * Shared by every read; it answers on mCurrentCallbackContext, which the per-read listener in
     * getCurrentEntry points at the right caller just before calling it.
     */
    private final HealthResultHolder.ResultListener<HealthDataResolver.ReadResult> mCurrentEntryListener = new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {

        @Override
        public void onResult(HealthDataResolver.ReadResult readResult) {
            Cursor cursor = null;
            // Each field stays null unless the cursor has a last row; a null uv_value later
            // selects the "No data found" reply.
            String uv_value = null;
            String packageName = null;
            String deviceUuid = null;
            String comment = null;
            String altitude = null;
            String createTime = null;
            String uuid = null;
            String updateTime = null;
            String timeOffset = null;

            String start_time = null;
            String accuracy = null;
            String latitude = null;
            String longitude = null;

            try {
                cursor = readResult.getResultCursor();
                // only the latest entry is reported
                if (cursor != null && cursor.moveToLast()) {
                    // These column names must match the properties requested in getCurrentEntry;
                    // every value is taken as a string.
                    uv_value = cursor.getString(cursor.getColumnIndex("uv_index"));
                    packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    deviceUuid = cursor.getString(cursor.getColumnIndex("deviceuuid"));
                    comment = cursor.getString(cursor.getColumnIndex("comment"));
                    altitude   = cursor.getString(cursor.getColumnIndex("altitude"));
                    createTime = cursor.getString(cursor.getColumnIndex("create_time"));
                    uuid   = cursor.getString(cursor.getColumnIndex("datauuid"));
                    updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
                    timeOffset = cursor.getString(cursor.getColumnIndex("time_offset"));
                    start_time = cursor.getString(cursor.getColumnIndex("start_time"));
                    accuracy   = cursor.getString(cursor.getColumnIndex("accuracy"));
                    latitude   = cursor.getString(cursor.getColumnIndex("latitude"));
                    longitude  = cursor.getString(cursor.getColumnIndex("longitude"));
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // An empty or null cursor, or a last row whose uv_index is null, takes the ERROR
            // branch. Other fields may still be null here and are then left out of the JSON,
            // because JSONObject.put with a null value removes the key.
            if (uv_value != null ) {
                JSONObject dataObj = new JSONObject();
                try{
                    dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                    dataObj.put("uvIndex", uv_value);
                    dataObj.put("packageName", packageName);
                    dataObj.put("deviceUuid", deviceUuid);
                    dataObj.put("comment", comment);
                    dataObj.put("altitude", altitude);
                    dataObj.put("createTime", createTime);
                    dataObj.put("uuid", uuid);
                    dataObj.put("updateTime", updateTime);
                    dataObj.put("timeOffset", timeOffset);
                    dataObj.put("startTime", start_time);
                    dataObj.put("accuracy", accuracy);
                    dataObj.put("latitude", latitude);
                    dataObj.put("longitude", longitude);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                    // The read reply is final, so the callback is not kept open.
                    pr.setKeepCallback(false);
                    mCurrentCallbackContext.sendPluginResult(pr);
                }catch (JSONException jsonEx){
                    mCurrentCallbackContext.error( jsonEx.getMessage());
                }
            } else {
                // ERROR status routes this reply to the caller's error handler even though it
                // carries a JSON body.
                JSONObject dataObj = new JSONObject();
                try{
                    dataObj.put("healthdatatype","com.samsung.health.uv_exposure");
                    dataObj.put("message", "No data found");
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR, dataObj);
                    pr.setKeepCallback(false);
                    mCurrentCallbackContext.sendPluginResult(pr);
                }catch (JSONException jsonEx){
                    mCurrentCallbackContext.error( jsonEx.getMessage());
                }

            }
        }
    };

    /**
     * The context is stored before the read starts and again when its result arrives, so
     * overlapping reads are each answered on their own caller's context.
     */
    public void getCurrentEntry(CallbackContext callbackContext) {
        this.mCurrentCallbackContext = callbackContext;
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        // The property list must name every column the listener reads by name.
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.uv_exposure").setProperties(new String[] {"uv_index", "pkg_name", "deviceuuid", "comment","altitude","create_time","datauuid","update_time","time_offset", "start_time", "accuracy", "latitude", "longitude"})
                .build();
        try {
            // Only IllegalArgumentException, SecurityException and IllegalStateException thrown
            // while starting the read are caught; each goes straight to this caller as an error,
            // and no listener is attached.
            resolver.read(request).setResultListener(new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                public void onResult(HealthDataResolver.ReadResult result) {
                    // Each read answers its own caller, even when another read has started since.
                    mCurrentCallbackContext = callbackContext;
                    mCurrentEntryListener.onResult(result);
                }
            });
        } catch (IllegalArgumentException e) {
            callbackContext.error(e.getMessage());
        } catch (SecurityException e) {
            callbackContext.error(e.getMessage());
        } catch (IllegalStateException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
