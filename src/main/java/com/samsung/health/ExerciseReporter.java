/*
 * Serves Cordova calls for exercise records of a Samsung Health data store through one shared
 * instance. getCurrentEntry starts an asynchronous read of thirteen exercise columns. Its listener
 * turns each row that has a start time into a JSON item and answers the caller once, with OK or
 * with ERROR when no row qualified. addObserver registers a single data observer for the exercise
 * type, whose change events are pushed to the latest caller's kept-open context; removeObserver
 * unregisters it. The two callback context fields and isObserverAdded are state shared across
 * these calls.
 */
package com.samsung.health;

import android.database.Cursor;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A per-class-loader reporter for exercise records. Like the sleep reporter, getCurrentEntry returns
 * every record that has a start_time.
 */
public class ExerciseReporter implements Cloneable {
	public static final String APP_TAG = "ExerciseReporter";
	
	private final HealthDataStore mStore;
	/**
	 * Guards against registering mObserver twice; only addObserver and removeObserver change it.
	 */
	private boolean isObserverAdded;
	
	/**
	 * Volatile so that the double-checked lock in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile ExerciseReporter instance = null;
	
	/**
	 * mCurrentCallbackContext is the caller that the read listener answers;
	 * mObserveChangeCallbackContext receives every change event and is replaced on each
	 * addObserver call.
	 */
	private CallbackContext mCurrentCallbackContext, mObserveChangeCallbackContext;
	
	/**
	 * The store matters only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static ExerciseReporter getInstance(HealthDataStore store) {
		if (instance == null) {
			synchronized (ExerciseReporter.class) {
				if (instance == null) instance = new ExerciseReporter(store);
			}
		}
		return instance;
	}
	
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so a second instance cannot be made by copying the singleton.
        throw new CloneNotSupportedException();
    }

	private ExerciseReporter(HealthDataStore store) {
		mStore = store;
		isObserverAdded = false;
	}

	/**
	 * The context is read when the event fires, so events go to whoever called addObserver last,
	 * and keepCallback true leaves that page callback open for further events.
	 */
	private final HealthDataObserver mObserver = new HealthDataObserver(null) {
        @Override
        public void onChange(String dataTypeName) {
            JSONObject jResult = new JSONObject();
            try {
				jResult.put("healthdatatype", dataTypeName);
				jResult.put("message", "data type value changed");
				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				mPlugin.setKeepCallback(true);
				mObserveChangeCallbackContext.sendPluginResult(mPlugin);			
            } catch (JSONException e) {
				mObserveChangeCallbackContext.error(e.getMessage());
			}          
        };
    };

    public void addObserver(CallbackContext callbackContext) {
    	// Replaced before the branch, so even the "already added" case moves future change events
    	// to this caller.
    	mObserveChangeCallbackContext = callbackContext;
    	if (!isObserverAdded) {
    		JSONObject jResult = new JSONObject();
    		try {
        		HealthDataObserver.addObserver(mStore, "com.samsung.health.exercise", mObserver);
        		// Set only after registration returns, so a thrown IllegalArgumentException or
        		// IllegalStateException leaves the flag false and a later call tries again.
        		isObserverAdded = true;
        		
        		jResult.put("healthdatatype", "com.samsung.health.exercise");
				jResult.put("message", "observer successfully added");
				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				mPlugin.setKeepCallback(true);
				mObserveChangeCallbackContext.sendPluginResult(mPlugin);	
			} catch (IllegalArgumentException e) {
				callbackContext.error(e.getMessage());
			} catch (IllegalStateException e) {
				callbackContext.error(e.getMessage());
			} catch (JSONException e) {
				mObserveChangeCallbackContext.error(e.getMessage());
			}   	
    	} else {
    		JSONObject jResult = new JSONObject();
    		try {
				jResult.put("healthdatatype", "com.samsung.health.exercise");
				jResult.put("message", "observer already added");
				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				mPlugin.setKeepCallback(true);
				mObserveChangeCallbackContext.sendPluginResult(mPlugin);	
			} catch (JSONException e) {
				mObserveChangeCallbackContext.error(e.getMessage());
			}
    	}

    }
    
    public void removeObserver(CallbackContext callbackContext) {
    	if (isObserverAdded) {
    		JSONObject jResult = new JSONObject();
        	try {
        		HealthDataObserver.removeObserver(mStore, mObserver);
        		isObserverAdded = false;
        		
        		jResult.put("healthdatatype", "com.samsung.health.exercise");
        		jResult.put("message", "Observer successfully removed");
        		PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
        		// Closes the removing call's callback; the context that was receiving change
        		// events is sent nothing here.
        		mPlugin.setKeepCallback(false);
        		callbackContext.sendPluginResult(mPlugin);
			} catch (IllegalArgumentException e) {
				callbackContext.error(e.getMessage());
			} catch (IllegalStateException e) {
				callbackContext.error(e.getMessage());
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
    	} else {
    		JSONObject jResult = new JSONObject();
    		try {
				jResult.put("healthdatatype", "com.samsung.health.exercise");
				jResult.put("message", "Observer not added");
				// Removing when nothing was added answers ERROR, not OK, with a JSON body rather
				// than a plain message.
				PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, jResult);
				mPlugin.setKeepCallback(false);
				callbackContext.sendPluginResult(mPlugin);
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
    	}
    }

    /**
     * The reply comes asynchronously through mCurrentEntryListener to this call's context.
     * Every column the listener reads must be in the property list.
     */
    public void getCurrentEntry(CallbackContext callbackContext) {
    	HealthDataResolver resolver = new HealthDataResolver(mStore, null);
    	mCurrentCallbackContext = callbackContext;
		// The listener finds columns by name, so the order of this list does not matter to it.
		HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
			.setDataType("com.samsung.health.exercise")
			.setProperties(new String [] {
				"pkg_name",
				"deviceuuid",
				"comment",
				"create_time",
				"datauuid",
				"update_time",
				"time_offset",
				"start_time",
				"end_time",
				"exercise_type",
				"duration",
				"calorie",
				"distance"
			})
			.build();
	    
	    // These catches cover only failures thrown while starting the read; the rows arrive later
	    // through the listener.
	    try {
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
   
	private final HealthResultHolder.ResultListener<HealthDataResolver.ReadResult> mCurrentEntryListener = new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
		public void onResult(final HealthDataResolver.ReadResult result) {
			Cursor cursor = null;
	        JSONObject jResult = new JSONObject();
	        JSONArray items = new JSONArray();
	        int item_count = 0;
	        PluginResult mPlugin = null;
	        
	        try {
	        	cursor = result.getResultCursor();	
				jResult.put("healthdatatype", "com.samsung.health.exercise");
				// A null cursor is treated like an empty one: item_count stays 0 and the caller
				// gets "No data found".
				if(cursor != null) {
					while(cursor.moveToNext()) {
				
						String packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
						String deviceUuid = cursor.getString(cursor.getColumnIndex("deviceuuid"));
						String comment = cursor.getString(cursor.getColumnIndex("comment"));
						String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
						String uuid = cursor.getString(cursor.getColumnIndex("datauuid"));
						String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
						String timeOffset = cursor.getString(cursor.getColumnIndex("time_offset"));
						String startTime = cursor.getString(cursor.getColumnIndex("start_time"));
						String endTime = cursor.getString(cursor.getColumnIndex("end_time"));
						String exerciseType = cursor.getString(cursor.getColumnIndex("exercise_type"));
						String duration = cursor.getString(cursor.getColumnIndex("duration"));
						String calorie = cursor.getString(cursor.getColumnIndex("calorie"));
						String distance = cursor.getString(cursor.getColumnIndex("distance"));
						  
						// Rows without a start time are dropped: of three rows where one has a
						// null start_time, two items are sent and item_count is 2.
						if (startTime != null) {
							JSONObject item = new JSONObject();
							item.put("packageName", packageName);
							item.put("deviceUuid", deviceUuid);
							item.put("comment", comment);
							item.put("createTime", createTime);
							item.put("uuid", uuid);
							item.put("updateTime", updateTime);
							item.put("timeOffset", timeOffset);
							item.put("startTime", startTime);
							item.put("endTime", endTime);
							item.put("exerciseType", exerciseType);
							item.put("duration", duration);
							item.put("calorie", calorie);
							item.put("distance", distance);
							items.put(item);  
							item_count++;
							// The same array is put again for each item, so the key appears only
							// once something qualifies; with no items the reply has no "items" key
							// at all.
							jResult.put("items", items);	
						}
					}
				}
	        } catch (JSONException e) {
				mCurrentCallbackContext.error(e.getMessage());
			} finally {
				// The cursor is closed here, whether or not the JSON building failed, before any
				// result is sent.
				if (cursor != null) {
					cursor.close();
				}	
			}
			try {
				// item_count is put even when the loop stopped on a JSONException, so it reflects
				// the items gathered up to that point.
				jResult.put("item_count", item_count);
				// Zero qualifying rows answer ERROR with item_count 0; one or more answer OK.
				if (item_count == 0) {
					jResult.put("message", "No data found");
					mPlugin = new PluginResult(PluginResult.Status.ERROR, jResult);
				} else {
					mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				}
				// False ends the caller's callback, so each getCurrentEntry call gets exactly this
				// final result through this path.
				mPlugin.setKeepCallback(false);
				mCurrentCallbackContext.sendPluginResult(mPlugin);
			} catch (JSONException e) {
				mCurrentCallbackContext.error(e.getMessage());
			}
			}
	};


}
