/*
 * Serves the step_daily_trend health data type to Cordova callers through one shared instance
 * built on a HealthDataStore. getCurrentEntry starts an asynchronous read whose rows reach
 * mCurrentEntryListener. That listener keeps the days with a positive step count and answers with
 * one JSON object holding an items array and item_count. addObserver registers mObserver with the
 * store and keeps the caller's context open, so later changes to the data type are pushed to that
 * context; removeObserver unregisters it and closes its own caller's context. The isObserverAdded
 * flag carries the registration state between these calls, so repeated adds or removes answer
 * without touching the store.
 */
package com.samsung.health;

import android.database.Cursor;
import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.text.SimpleDateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable is declared, but clone below always throws, so no copy of the single instance can be
 * made through it.
 */
public class StepDailyTrendReporter implements Cloneable {

    /**
     * Volatile, so a thread that sees a non-null value in getInstance's unlocked check also sees
     * the fully constructed object.
     */
    private static volatile StepDailyTrendReporter instance = null;

    private final HealthDataStore mStore;
    /**
     * Context of the caller whose read result is being delivered; getCurrentEntry sets it, and its
     * per-read listener sets it again just before the shared listener uses it.
     */
    private CallbackContext mCurrentCallbackContext;
    /**
     * Context that receives change notifications; each addObserver call replaces it, so only the
     * most recent caller hears later changes.
     */
    private CallbackContext mObserveChangeCallbackContext;
    public static final String APP_TAG = "StepDailyTrendReporter";

    /**
     * Set only after the store accepts the observer, so a failed registration leaves it false and
     * a later add tries again; cleared only after a successful removal.
     */
    private boolean isObserverAdded;

    private StepDailyTrendReporter(HealthDataStore store) {
        mStore = store;
        this.isObserverAdded = false;
    }

    /**
     * Double-checked locking: the first check avoids locking once the instance exists, and the
     * second stops two threads that both saw null from building two instances. The store is used
     * only on first creation; later calls return the same object whatever store they pass.
     */
    public static StepDailyTrendReporter getInstance(HealthDataStore store) {
        if (instance == null) {
            synchronized (StepDailyTrendReporter.class) {
                if (instance == null) {
                    instance = new StepDailyTrendReporter(store);
                }
            }
        }
        return instance;
    }

    /**
     * Always throws, so the singleton cannot be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Registered with the store by addObserver; onChange wraps the changed type name in a JSON
     * result and sends it with keep-callback set, so the same context can receive further changes.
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
        // Stored before registration, so a change reported as soon as the observer is in place
        // already has a target; it is also stored on the already-added path, which redirects
        // future notifications to this caller.
        mObserveChangeCallbackContext = callbackContext;
        if(!isObserverAdded){
            JSONObject dataObj = new JSONObject();
            try{
                // IllegalArgumentException or IllegalStateException from this call skips the flag
                // update below and reaches the caller as an error, leaving the observer
                // unregistered.
                HealthDataObserver.addObserver(mStore, "com.samsung.shealth.step_daily_trend", mObserver);
                isObserverAdded = true;
                dataObj.put("healthdatatype","com.samsung.shealth.step_daily_trend");
                dataObj.put("message", "observer successfully added");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                // Keeping the callback open lets this same context receive the onChange results
                // later.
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
            // The store already holds mObserver, so no second registration happens; the caller
            // still gets an OK reply, kept open for notifications.
            JSONObject dataObj = new JSONObject();
            try{
                dataObj.put("healthdatatype","com.samsung.shealth.step_daily_trend");
                dataObj.put("message", "observer already added");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(true);
                mObserveChangeCallbackContext.sendPluginResult(pr);
            }catch (JSONException jsonEx){
                mObserveChangeCallbackContext.error( jsonEx.getMessage());
            }

        }
    }

    /**
     * Unregisters mObserver only if an earlier addObserver succeeded; otherwise the caller gets an
     * ERROR result with the message "Observer not added". Both replies close the caller's
     * callback.
     */
    public void removeObserver(CallbackContext callbackContext) {
        if(isObserverAdded){
            JSONObject dataObj = new JSONObject();
            try{
                HealthDataObserver.removeObserver(mStore, mObserver);
                isObserverAdded = false;
                dataObj.put("healthdatatype","com.samsung.shealth.step_daily_trend");
                dataObj.put("message", "Observer successfully removed");
                PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                pr.setKeepCallback(false);
                callbackContext.sendPluginResult(pr);
            }catch (IllegalArgumentException e) {
                callbackContext.error(e.getMessage());
            }catch (IllegalStateException e) {
                callbackContext.error( e.getMessage());
            }catch (JSONException jsonEx){
                callbackContext.error(jsonEx.getMessage());
            }
        }else{
            JSONObject dataObj = new JSONObject();
            try{
                dataObj.put("healthdatatype","com.samsung.shealth.step_daily_trend");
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
     * Shared by every read; it relies on mCurrentCallbackContext having been set to the requesting
     * caller's context just before it runs.
     */
    private final HealthResultHolder.ResultListener<HealthDataResolver.ReadResult> mCurrentEntryListener = new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {

        @Override
        public void onResult(HealthDataResolver.ReadResult readResult) {
            Cursor cursor = null;

            JSONObject mainObj = new JSONObject();
            JSONArray arrayItem = new JSONArray();
            int itemCount = 0;

            try {
                cursor = readResult.getResultCursor();
                mainObj.put("healthdatatype","com.samsung.shealth.step_daily_trend");

                // A null cursor is treated like an empty one: nothing is added, and the reply
                // below reports item_count 0.
                if (cursor != null) {

                    while (cursor.moveToNext()) {

                        // day_time and count are read as numbers only for the debug log; the JSON
                        // copies the same columns as strings.
                        long day_time = cursor.getLong(cursor.getColumnIndex("day_time"));
                        int count = cursor.getInt(cursor.getColumnIndex("count"));

                        // SimpleDateFormat takes the long as epoch milliseconds and formats it as
                        // year/month/day in the default time zone.
                        String msg = new SimpleDateFormat("yyyy/MM/dd").format(day_time) + " Step Count: " + count;
                        Log.d(APP_TAG, msg);

                        String packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                        String deviceUuid = cursor.getString(cursor.getColumnIndex("deviceuuid"));
                        String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
                        String uuid = cursor.getString(cursor.getColumnIndex("datauuid"));
                        String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
                        String day_time_info = cursor.getString(cursor.getColumnIndex("day_time"));
                        String count_info = cursor.getString(cursor.getColumnIndex("count"));
                        String calorie_info = cursor.getString(cursor.getColumnIndex("calorie"));
                        String distance_info = cursor.getString(cursor.getColumnIndex("distance"));
                        String sourcePackageName = cursor.getString(cursor.getColumnIndex("source_pkg_name"));
                        String source_type = cursor.getString(cursor.getColumnIndex("source_type"));

                        // only days with a positive step count are reported
                        if(count_info !=null){
                            // For example, a row whose count is "0" is skipped, while one with
                            // "8421" becomes one item and raises itemCount to 1.
                            if(Integer.parseInt(count_info) > 0){
                                JSONObject childObj = new JSONObject();
                                childObj.put("packageName", packageName);
                                childObj.put("deviceUuid", deviceUuid);
                                childObj.put("createTime", createTime);
                                childObj.put("uuid", uuid);
                                childObj.put("updateTime", updateTime);
                                childObj.put("day_time", day_time_info);
                                childObj.put("count", count_info);
                                childObj.put("calorie", calorie_info);
                                childObj.put("distance", distance_info);
                                childObj.put("source_pkg_name", sourcePackageName);
                                childObj.put("source_type", source_type);
                                arrayItem.put(childObj);
                                itemCount = itemCount+1;
                                // The same array object is put again each time, so items always
                                // points at the growing list; the key exists only when at least
                                // one row qualified.
                                mainObj.put("items", arrayItem);
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                mCurrentCallbackContext.error(e.getMessage());
            } finally {
                // Closing in finally releases the cursor whether or not building the JSON threw.
                if (cursor != null) {
                    cursor.close();
                }
            }

            PluginResult pluginResult = null;

            try{
                // item_count matches the number of objects appended to items.
                mainObj.put("item_count", itemCount);
                // Zero qualifying days, including a null or empty cursor, is sent as an ERROR
                // result with item_count 0 and "No data found", so the caller's error handler
                // runs.
                if (itemCount  == 0) {
                    mainObj.put("message", "No data found");
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, mainObj);
                } else {
                    pluginResult = new PluginResult(PluginResult.Status.OK,mainObj);
                }
                // The read reply is final, so the callback is not kept open.
                pluginResult.setKeepCallback(false);
                mCurrentCallbackContext.sendPluginResult(pluginResult);
            }catch (JSONException e) {
                mCurrentCallbackContext.error(e.getMessage());
            }

        }
    };


    /**
     * Starts an asynchronous read, and the reply arrives later through mCurrentEntryListener. The
     * context is stored again when the result arrives, so overlapping reads are each answered on
     * their own caller's context.
     */
    public void getCurrentEntry(CallbackContext callbackContext) {
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        this.mCurrentCallbackContext = callbackContext;
        // The property list must name every column the listener later reads by name.
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.shealth.step_daily_trend")
                .setProperties(new String[]{"pkg_name", "deviceuuid", "create_time", "datauuid", "update_time", "day_time", "count", "calorie", "distance", "source_pkg_name", "source_type"})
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
