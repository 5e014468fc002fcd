/*
 * Bridges JavaScript calls from a Cordova web view to the Samsung Health data SDK. Each call
 * arrives through execute, which dispatches on the action name to a private helper. The helpers
 * need a set order: initialize the service, connect the shared store mStore, request or check read
 * permissions, then add observers or fetch entries through the five reporters. Connection and
 * permission outcomes come back later through two listener fields, which answer callback contexts
 * stored when the matching request was made. Each reporter is fetched with getInstance(mStore) on
 * every call, and the reporter itself answers the JavaScript callback.
 */
package com.samsung.health;

import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionResult;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one store connection, the pending callbacks that the SDK listeners answer, and the
 * permission keys used to build and read permission requests.
 */
public class HealthPlugin extends CordovaPlugin {

    public static final String APP_TAG = "HealthPlugin";
    /**
     * Stored so mConnectionListener can answer after connectHealthDataStore has returned; the same
     * callback later receives connection failures and disconnects.
     */
    private CallbackContext connectHealthDataStoreCallbackContext=null;
    /**
     * Replaced on every disconnect request, but only used to report an error when no store exists.
     */
    private CallbackContext disconnectHealthDataStoreCallbackContext=null;
    /**
     * Answered by mPermissionListener once the SDK returns a permission result; a second request
     * before then replaces it.
     */
    private CallbackContext requestPermissionsCallbackContext=null;

    private String mimeType;
    private HealthDataStore mStore;
    private HealthDataService mHealthDataService;
    /**
     * Kept across requestPermissions calls; each call rewrites membership for all five keys, and
     * mPermissionListener walks this set to decide which fields to report.
     */
    private Set<PermissionKey> mUserChoicePermissionKeySet;
    /**
     * Read-only keys built in initialize; equals checks against these decide which result entries
     * are reported.
     */
    private PermissionKey mHeartRatePermissionKey;
    private PermissionKey mUvExposurePermissionKey;
    private PermissionKey mSleepPermissionKey;
    private PermissionKey mExercisePermissionKey;
    private PermissionKey mStepDailyTrendPermissionKey;
    /**
     * Reporter references are overwritten on every matching action by a fresh getInstance lookup,
     * never reused from a previous call.
     */
    private HeartRateReporter mHeartRateReporter;
    private UvExposureReporter mUvExposureReporter;
    private SleepReporter mSleepReporter;
    private ExerciseReporter mExerciseReporter;
    private StepDailyTrendReporter mStepDailyTrendReporter;

    private HealthConnectionErrorResult mConnError;

    @Override
    public void initialize(CordovaInterface cordova , CordovaWebView webView) {
        mUserChoicePermissionKeySet = new HashSet<PermissionKey>();
        mHeartRatePermissionKey = new PermissionKey("com.samsung.health.heart_rate", PermissionType.READ);
        mUvExposurePermissionKey = new PermissionKey("com.samsung.health.uv_exposure", PermissionType.READ);
        mSleepPermissionKey = new PermissionKey("com.samsung.health.sleep", PermissionType.READ);
        mExercisePermissionKey = new PermissionKey("com.samsung.health.exercise", PermissionType.READ);
        mStepDailyTrendPermissionKey = new PermissionKey("com.samsung.shealth.step_daily_trend", PermissionType.READ);
        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        if(mStore!=null)
            mStore.disconnectService();
        
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("initializeHealthDataService")) {
            return this.initializeHealthDataService(args, callbackContext);
        }

        else if(action.equals("connectHealthDataStore")) {
            return this.connectHealthDataStore(args, callbackContext);
        }
        else if( action.equals("disconnectHealthDataStore")) {
            return this.disconnectHealthDataStore(args, callbackContext);
        }

        else if(action.equals("requestPermissions")) {
            return this.requestPermissions(args, callbackContext);
        }

        else if(action.equals("isPermissionAcquired")) {
            return this.isPermissionAcquired(args, callbackContext);
        }

        else if (action.equals("addHeartRateObserver")) {
            return this.addHeartRateObserver(args, callbackContext);
        }
        else if(action.equals("removeHeartRateObserver")) {
            return this.removeHeartRateObserver(callbackContext);
        }
        else if(action.equals("getCurrentHeartRateEntry")) {
            return this.getCurrentHeartRateEntry(callbackContext);
        }

        else if (action.equals("addUvExposureObserver")) {
            return this.addUvExposureObserver(args, callbackContext);
        }
        else if(action.equals("removeUvExposureObserver")) {
            return this.removeUvExposureObserver(callbackContext);
        }
        else if(action.equals("getCurrentUvExposureEntry")) {
            return this.getCurrentUvExposureEntry(callbackContext);
        }

        else if (action.equals("addSleepObserver")) {
            return this.addSleepObserver(args, callbackContext);
        }
        else if(action.equals("removeSleepObserver")) {
            return this.removeSleepObserver(callbackContext);
        }
        else if(action.equals("getCurrentSleepEntry")) {
            return this.getCurrentSleepEntry(callbackContext);
        }

        else if (action.equals("addExerciseObserver")) {
            return this.addExerciseObserver(args, callbackContext);
        }
        else if(action.equals("removeExerciseObserver")) {
            return this.removeExerciseObserver(callbackContext);
        }
        else if(action.equals("getCurrentExerciseEntry")) {
            return this.getCurrentExerciseEntry(callbackContext);
        }

        else if (action.equals("addStepDailyTrendObserver")) {
            return this.addStepDailyTrendObserver(args, callbackContext);
        }
        else if(action.equals("removeStepDailyTrendObserver")) {
            return this.removeStepDailyTrendObserver(callbackContext);
        }
        else if(action.equals("getCurrentStepDailyTrendEntry")) {
            return this.getCurrentStepDailyTrendEntry(callbackContext);
        }

        // An unknown action gets both a log line and an error callback, and false is returned to
        // Cordova.
        Log.d(APP_TAG, "No such action defined:"+action);
        callbackContext.error("No such action defined:"+action);
        return false;
    }


    /**
     * Creates a new service object on every call; an IllegalArgumentException from initialize is
     * sent to JavaScript as its message.
     */
    private boolean initializeHealthDataService(JSONArray args, CallbackContext callbackContext) {

        mHealthDataService = new HealthDataService();
        try {
            mHealthDataService.initialize(cordova.getActivity());
        } catch (IllegalArgumentException e) {
            callbackContext.error(e.getMessage());
            return false;
        }
        callbackContext.success();
        return true;
    }

    private boolean connectHealthDataStore(JSONArray args, CallbackContext callbackContext) {
        // Stored before connecting because the listener may answer at any later time, and it only
        // has this field to reply on.
        connectHealthDataStoreCallbackContext=callbackContext;
        // Each call builds a new store that replaces the previous one; reporters fetched
        // afterwards are asked for the instance tied to this store.
        mStore = new HealthDataStore(cordova.getActivity(), mConnectionListener);
        try {
            mStore.connectService();
        } catch(IllegalStateException e) {
            callbackContext.error(e.getMessage());
            return false;
        }
        // No success is sent here; the outcome arrives through mConnectionListener.
        return true;
    }

    /**
     * Turns store connection events into results on the saved connect callback.
     */
    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            Log.d(APP_TAG, "Health data service is connected.");
            PluginResult result = new PluginResult(PluginResult.Status.OK, "Connected");
            // Keeping the callback open lets the same JavaScript callback later receive a failure
            // or the "Disconnected" success; without it Cordova would drop the callback after
            // "Connected".
            result.setKeepCallback(true);
            connectHealthDataStoreCallbackContext.sendPluginResult(result);
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            // Sends the SDK's numeric error code as the error payload.
            connectHealthDataStoreCallbackContext.error(error.getErrorCode());
            Log.d(APP_TAG, "Health data service connection failed. Error Code :" + error.getErrorCode());
        }

        @Override
        public void onDisconnected() {
            Log.d(APP_TAG, "Health data service disconnected.");
            // success without keepCallback ends this callback, so a further event needs a new
            // connect call.
            connectHealthDataStoreCallbackContext.success("Disconnected");
        }
    };

    /**
     * The disconnect itself gives no direct reply; when a store exists the result comes as
     * "Disconnected" through onDisconnected on the connect callback, and true is returned in both
     * branches.
     */
    private boolean disconnectHealthDataStore(JSONArray args, CallbackContext callbackContext) {
        Log.d(APP_TAG, "disconnectHealthDataStore called ");
        disconnectHealthDataStoreCallbackContext=callbackContext;
        if(mStore!=null)
        mStore.disconnectService();
        else
            disconnectHealthDataStoreCallbackContext.error("Unable to disconnect");
        return true;
    }



    /**
     * Expects args to hold five booleans in the order heart rate, UV exposure, sleep, exercise,
     * step daily trend. Only keys flagged true are queried. For example,
     * [true,false,false,true,false] yields an object with just hasHeartRateReadPermission and
     * hasExerciseReadPermission.
     */
    private boolean isPermissionAcquired(JSONArray args, CallbackContext callbackContext) {

        // Built on mStore, so this needs a prior connectHealthDataStore call.
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);

        // A fresh set per call, so nothing from earlier checks carries over.
        Set<PermissionKey> pmsKeySet = new HashSet<PermissionKey>();
        try {
            if (args.getBoolean(0)) {
                pmsKeySet.add(mHeartRatePermissionKey);
            } else {
                pmsKeySet.remove(mHeartRatePermissionKey);
            }
            if (args.getBoolean(1)) {
                pmsKeySet.add(mUvExposurePermissionKey);
            } else {
                pmsKeySet.remove(mUvExposurePermissionKey);
            }
            if (args.getBoolean(2)) {
                pmsKeySet.add(mSleepPermissionKey);
            } else {
                pmsKeySet.remove(mSleepPermissionKey);
            }
            if (args.getBoolean(3)) {
                pmsKeySet.add(mExercisePermissionKey);
            } else {
                pmsKeySet.remove(mExercisePermissionKey);
            }
            if (args.getBoolean(4)) {
                pmsKeySet.add(mStepDailyTrendPermissionKey);
            } else {
                pmsKeySet.remove(mStepDailyTrendPermissionKey);
            }

        } catch (Exception e) {
            Log.e(APP_TAG, "isPermissionAcquired INVALID PARAMETER");
            callbackContext.error("invalid parameter");
            return false;
        }

        Map<PermissionKey, Boolean> resultMap;
        try {
            // The SDK's argument and state exceptions are both passed to JavaScript as their
            // message.
            resultMap = pmsManager.isPermissionAcquired(pmsKeySet);
        } catch (IllegalArgumentException e) {
            callbackContext.error(e.getMessage());
            return false;
        } catch (IllegalStateException e) {
            callbackContext.error(e.getMessage());
            return false;
        }

        JSONObject returnValue = new JSONObject();

        try {
            // Looping over the requested set limits the reply to the keys asked for; unrequested
            // types get no field at all.
            for (PermissionKey pmsKey : pmsKeySet) {
                if(pmsKey.equals(mHeartRatePermissionKey)) {
                    // A key missing from resultMap gives null, which is not Boolean.TRUE, so it is
                    // reported as false.
                    if (resultMap.get(mHeartRatePermissionKey) == Boolean.TRUE) {
                        returnValue.put("hasHeartRateReadPermission", true);

                    } else {
                        returnValue.put("hasHeartRateReadPermission", false);
                    }
                }
                if(pmsKey.equals(mUvExposurePermissionKey)) {
                    if (resultMap.get(mUvExposurePermissionKey) == Boolean.TRUE) {
                        returnValue.put("hasUvExposureReadPermission", true);

                    } else {
                        returnValue.put("hasUvExposureReadPermission", false);
                    }
                }
                if(pmsKey.equals(mSleepPermissionKey)) {
                    if (resultMap.get(mSleepPermissionKey) == Boolean.TRUE) {
                        returnValue.put("hasSleepReadPermission", true);

                    } else {
                        returnValue.put("hasSleepReadPermission", false);
                    }
                }
                if(pmsKey.equals(mExercisePermissionKey)) {
                    if (resultMap.get(mExercisePermissionKey) == Boolean.TRUE) {
                        returnValue.put("hasExerciseReadPermission", true);

                    } else {
                        returnValue.put("hasExerciseReadPermission", false);
                    }
                }
                if(pmsKey.equals(mStepDailyTrendPermissionKey)) {
                    if (resultMap.get(mStepDailyTrendPermissionKey) == Boolean.TRUE) {
                        returnValue.put("hasStepDailyTrendReadPermission", true);

                    } else {
                        returnValue.put("hasStepDailyTrendReadPermission", false);
                    }
                }

            }
            // Answered synchronously, unlike requestPermissions, which replies through a listener.
            callbackContext.success(returnValue);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Uses the same five-flag layout as isPermissionAcquired, but writes into the shared
     * mUserChoicePermissionKeySet so the listener can see which keys were asked for. Replies later
     * through mPermissionListener.
     */
    private boolean requestPermissions(JSONArray args, CallbackContext callbackContext) {

            // Saved before the request starts because the listener has no other route back to
            // JavaScript.
            requestPermissionsCallbackContext=callbackContext;
            HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
            
            try {
                // Every flag either adds or removes its key, so after these steps the set matches
                // exactly this call's flags, whatever earlier calls chose.
                if (args.getBoolean(0)) {
                    mUserChoicePermissionKeySet.add(mHeartRatePermissionKey);
                } else {
                    mUserChoicePermissionKeySet.remove(mHeartRatePermissionKey);
                }
                if (args.getBoolean(1)) {
                    mUserChoicePermissionKeySet.add(mUvExposurePermissionKey);
                } else {
                    mUserChoicePermissionKeySet.remove(mUvExposurePermissionKey);
                }
                if (args.getBoolean(2)) {
                    mUserChoicePermissionKeySet.add(mSleepPermissionKey);
                } else {
                    mUserChoicePermissionKeySet.remove(mSleepPermissionKey);
                }
                if (args.getBoolean(3)) {
                    mUserChoicePermissionKeySet.add(mExercisePermissionKey);
                } else {
                    mUserChoicePermissionKeySet.remove(mExercisePermissionKey);
                }
                if (args.getBoolean(4)) {
                    mUserChoicePermissionKeySet.add(mStepDailyTrendPermissionKey);
                } else {
                    mUserChoicePermissionKeySet.remove(mStepDailyTrendPermissionKey);
                }

            } catch (Exception e) {
                Log.e(APP_TAG, "requestPermissions INVALID PARAMETER");
                callbackContext.error("invalid parameter");
                return false;
            }

        try {
            // The SDK shows its permission screen over the Cordova activity, and the returned
            // holder delivers the outcome to mPermissionListener.
            pmsManager.requestPermissions(mUserChoicePermissionKeySet, cordova.getActivity())
                    .setResultListener(mPermissionListener);
        }catch (IllegalArgumentException e) {
            callbackContext.error(e.getMessage());
            return false;
        } catch (IllegalStateException e) {
            callbackContext.error(e.getMessage());
            return false;
        }
            // true only means the request started; the permission outcome is still pending.
            return true;
    }

    /**
     * Builds the reply from the SDK's status and result map, walking mUserChoicePermissionKeySet
     * as it stands when the result arrives, not as it was when the request started.
     */
    private final HealthResultHolder.ResultListener<PermissionResult> mPermissionListener =
            new HealthResultHolder.ResultListener<PermissionResult>() {
                @Override
                public void onResult(PermissionResult result) {
                    Log.d(APP_TAG, "onResult permissionKey :" + result.getStatus());
                    Map<PermissionKey, Boolean> resultMap = result.getResultMap();
                    JSONObject returnValue = new JSONObject();
                    try {
                        // The SDK's request status is put in every reply, next to one flag per
                        // requested key.
                        returnValue.put("permissionRequestStatus", result.getStatus());
                        for (PermissionKey pmsKey : mUserChoicePermissionKeySet) {
                            if (pmsKey.equals(mHeartRatePermissionKey)) {
                                // As in isPermissionAcquired, an absent or false map entry is
                                // reported as false.
                                if (resultMap.get(mHeartRatePermissionKey) == Boolean.TRUE) {
                                    returnValue.put("hasHeartRateReadPermission", true);
                                } else {
                                    returnValue.put("hasHeartRateReadPermission", false);
                                }
                            }
                            if (pmsKey.equals(mUvExposurePermissionKey)) {
                                if (resultMap.get(mUvExposurePermissionKey) == Boolean.TRUE) {
                                    returnValue.put("hasUvExposureReadPermission", true);
                                } else {
                                    returnValue.put("hasUvExposureReadPermission", false);
                                }
                            }
                            if (pmsKey.equals(mSleepPermissionKey)) {
                                if (resultMap.get(mSleepPermissionKey) == Boolean.TRUE) {
                                    returnValue.put("hasSleepReadPermission", true);
                                } else {
                                    returnValue.put("hasSleepReadPermission", false);
                                }
                            }
                            if (pmsKey.equals(mExercisePermissionKey)) {
                                if (resultMap.get(mExercisePermissionKey) == Boolean.TRUE) {
                                    returnValue.put("hasExerciseReadPermission", true);
                                } else {
                                    returnValue.put("hasExerciseReadPermission", false);
                                }
                            }
                            if (pmsKey.equals(mStepDailyTrendPermissionKey)) {
                                if (resultMap.get(mStepDailyTrendPermissionKey) == Boolean.TRUE) {
                                    returnValue.put("hasStepDailyTrendReadPermission", true);
                                } else {
                                    returnValue.put("hasStepDailyTrendReadPermission", false);
                                }
                            }

                        }
                        // Sent on the callback saved by the most recent requestPermissions call.
                        requestPermissionsCallbackContext.success(returnValue);
                    }catch (JSONException e){
                        requestPermissionsCallbackContext.error(e.getMessage());
                    }
                }
            };

    /**
     * The callback is handed to the reporter, which owns it and sends readings; nothing is sent
     * from here, so JavaScript hears only from the reporter.
     */
    private boolean addHeartRateObserver(JSONArray args, CallbackContext callbackContext) {
        Log.d(APP_TAG, "addHeartRateObserver called");
        // getInstance is given the current mStore, so adding observers requires a connected store.
        mHeartRateReporter = HeartRateReporter.getInstance(mStore);
        mHeartRateReporter.addObserver(callbackContext);
    return true;
    }

    /**
     * The same callback object that was added must be passed, because the reporter is asked to
     * remove exactly this callback.
     */
    private boolean removeHeartRateObserver(CallbackContext callbackContext) {
        mHeartRateReporter = HeartRateReporter.getInstance(mStore);
        mHeartRateReporter.removeObserver(callbackContext);
        return true;
    }


    /**
     * The reporter answers the callback with its current entry; this method only looks up the
     * reporter and forwards.
     */
    private boolean getCurrentHeartRateEntry(CallbackContext callbackContext) {
        mHeartRateReporter = HeartRateReporter.getInstance(mStore);
        mHeartRateReporter.getCurrentEntry(callbackContext);
        return true;
    }

    /**
     * Same flow as the heart rate observer: look up the reporter for mStore, then hand over the
     * callback.
     */
    private boolean addUvExposureObserver(JSONArray args, CallbackContext callbackContext) {
        mUvExposureReporter = UvExposureReporter.getInstance(mStore);
        mUvExposureReporter.addObserver(callbackContext);
        return true;
    }

    /**
     * Removal goes through the reporter instance returned for the current store.
     */
    private boolean removeUvExposureObserver(CallbackContext callbackContext) {
        mUvExposureReporter = UvExposureReporter.getInstance(mStore);
        mUvExposureReporter.removeObserver(callbackContext);
        return true;
    }


    /**
     * The UV exposure reporter replies to the callback directly.
     */
    private boolean getCurrentUvExposureEntry(CallbackContext callbackContext) {
        mUvExposureReporter = UvExposureReporter.getInstance(mStore);
        mUvExposureReporter.getCurrentEntry(callbackContext);
        return true;
    }

    /**
     * Registers the callback with the sleep reporter for the current store; replies come from the
     * reporter.
     */
    private boolean addSleepObserver(JSONArray args, CallbackContext callbackContext) {
        mSleepReporter = SleepReporter.getInstance(mStore);
        mSleepReporter.addObserver(callbackContext);
        return true;
    }

    /**
     * Unregisters the callback from the sleep reporter.
     */
    private boolean removeSleepObserver(CallbackContext callbackContext) {
        mSleepReporter = SleepReporter.getInstance(mStore);
        mSleepReporter.removeObserver(callbackContext);
        return true;
    }


    /**
     * The sleep reporter answers with its current entry.
     */
    private boolean getCurrentSleepEntry(CallbackContext callbackContext) {
        mSleepReporter = SleepReporter.getInstance(mStore);
        mSleepReporter.getCurrentEntry(callbackContext);
        return true;
    }

    /**
     * Registers the callback with the exercise reporter bound to mStore.
     */
    private boolean addExerciseObserver(JSONArray args, CallbackContext callbackContext) {
        mExerciseReporter = ExerciseReporter.getInstance(mStore);
        mExerciseReporter.addObserver(callbackContext);
        return true;
    }

    /**
     * Unregisters the callback from the exercise reporter.
     */
    private boolean removeExerciseObserver(CallbackContext callbackContext) {
        mExerciseReporter = ExerciseReporter.getInstance(mStore);
        mExerciseReporter.removeObserver(callbackContext);
        return true;
    }


    /**
     * The exercise reporter answers with its current entry.
     */
    private boolean getCurrentExerciseEntry(CallbackContext callbackContext) {
        mExerciseReporter = ExerciseReporter.getInstance(mStore);
        mExerciseReporter.getCurrentEntry(callbackContext);
        return true;
    }

    /**
     * Registers the callback with the step daily trend reporter, whose permission key uses a
     * different name prefix from the other four types.
     */
    private boolean addStepDailyTrendObserver(JSONArray args, CallbackContext callbackContext) {
        mStepDailyTrendReporter = StepDailyTrendReporter.getInstance(mStore);
        mStepDailyTrendReporter.addObserver(callbackContext);
        return true;
    }

    /**
     * Unregisters the callback from the step daily trend reporter.
     */
    private boolean removeStepDailyTrendObserver(CallbackContext callbackContext) {
        mStepDailyTrendReporter = StepDailyTrendReporter.getInstance(mStore);
        mStepDailyTrendReporter.removeObserver(callbackContext);
        return true;
    }


    /**
     * The step daily trend reporter answers with its current entry; like every helper here it
     * returns true whatever the reporter does.
     */
    private boolean getCurrentStepDailyTrendEntry(CallbackContext callbackContext) {
        mStepDailyTrendReporter = StepDailyTrendReporter.getInstance(mStore);
        mStepDailyTrendReporter.getCurrentEntry(callbackContext);
        return true;
    }

}
