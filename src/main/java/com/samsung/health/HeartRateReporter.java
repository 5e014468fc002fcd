/*
 * Connects the heart rate data type of the Samsung Health data store to Cordova callbacks through
 * one shared instance, created by the first getInstance call. addObserver registers mObserver and
 * keeps the caller's context open, so each later change pushes a kept-alive OK result until
 * removeObserver unregisters it. isObserverAdded stops a second registration or a removal of
 * nothing. getCurrentEntry starts an asynchronous read whose result mCurrentEntryListener turns
 * into one JSON reply built from the cursor's last row.
 */
package com.samsung.health;

import android.database.Cursor;
import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable is implemented only so that clone can refuse, which keeps the getInstance instance the
 * only one.
 */
public class HeartRateReporter implements Cloneable {
	public static final String APP_TAG = "HeartRateReporter";
	
	/**
	 * Set once by the constructor, so a store passed to any getInstance call after the first is
	 * ignored.
	 */
	private final HealthDataStore mStore;
	/**
	 * Set only after registration returns without throwing, so a failed addObserver leaves it
	 * false and a later call retries.
	 */
	private boolean isObserverAdded;
	
	/**
	 * volatile lets the unlocked first check in getInstance see a fully constructed object
	 * published by another thread.
	 */
	private static volatile HeartRateReporter instance = null;
	
	/**
	 * mCurrentCallbackContext answers reads and is closed after one reply;
	 * mObserveChangeCallbackContext stays open for repeated change notifications.
	 */
	private CallbackContext mCurrentCallbackContext, mObserveChangeCallbackContext;

	/**
	 * Double-checked locking: the lock is taken only while instance is null, and the second check
	 * stops two racing threads from each constructing one.
	 */
	public static HeartRateReporter getInstance(HealthDataStore store) {
		if (instance == null) {
			synchronized (HeartRateReporter.class) {
				if (instance == null) instance = new HeartRateReporter(store);
			}
		}
		return instance;
	}
	
    /**
     * Always throws, so a copy cannot bypass the single instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private HeartRateReporter(HealthDataStore store) {
		mStore = store;
		isObserverAdded = false;
	}

	/**
	 * One shared object, so removeObserver unregisters exactly what addObserver registered.
	 * onChange reports only the changed type name, so reading the new values takes a separate
	 * getCurrentEntry call.
	 */
	private final HealthDataObserver mObserver = new HealthDataObserver(null) {
        @Override
        public void onChange(String dataTypeName) {
            JSONObject jResult = new JSONObject();
            try {
				jResult.put("healthdatatype", dataTypeName);
				jResult.put("message", "data type value changed");
				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				// Keeping the callback lets the same context receive every later notification.
				mPlugin.setKeepCallback(true);
				mObserveChangeCallbackContext.sendPluginResult(mPlugin);
            } catch (JSONException e) {
				mObserveChangeCallbackContext.error(e.getMessage());
			}
        };
    };

    public void addObserver(CallbackContext callbackContext) {
    	Log.d(APP_TAG, "HeartRateReporter addObserver called");
    	// Replaced even when already registered, so notifications go to the latest caller's
    	// context and an earlier context stops receiving them.
    	mObserveChangeCallbackContext = callbackContext;
    	if (!isObserverAdded) {
    		JSONObject jResult = new JSONObject();
    		try {
        		HealthDataObserver.addObserver(mStore, "com.samsung.health.heart_rate", mObserver);
        		isObserverAdded = true;

				jResult.put("healthdatatype", "com.samsung.health.heart_rate");
				jResult.put("message", "observer successfully added");
				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
				mPlugin.setKeepCallback(true);
				mObserveChangeCallbackContext.sendPluginResult(mPlugin);	
			} catch (IllegalArgumentException e) {
				// A registration failure answers the caller directly, and isObserverAdded stays
				// false.
				callbackContext.error(e.getMessage());
			} catch (IllegalStateException e) {
				callbackContext.error(e.getMessage());
			} catch (JSONException e) {
				mObserveChangeCallbackContext.error(e.getMessage());
			}
    	} else {
    		// A repeat call does not register again but still answers OK with keepCallback, so the
    		// new context also stays open.
    		JSONObject jResult = new JSONObject();
    		try {
				jResult.put("healthdatatype", "com.samsung.health.heart_rate");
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
        		
        		jResult.put("healthdatatype", "com.samsung.health.heart_rate");
        		jResult.put("message", "Observer successfully removed");
        		PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
        		// keepCallback false closes this call's context after this one reply.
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
				jResult.put("healthdatatype", "com.samsung.health.heart_rate");
				jResult.put("message", "Observer not added");
				// Removing when nothing is registered is reported as an ERROR status with a JSON
				// body rather than through error().
				PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, jResult);
				mPlugin.setKeepCallback(false);
				callbackContext.sendPluginResult(mPlugin);
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
    	}
    }
    
    /**
     * The reply arrives later through mCurrentEntryListener, which answers the context that this
     * call's read stores again when it completes.
     */
    public void getCurrentEntry(CallbackContext callbackContext) {
    	mCurrentCallbackContext = callbackContext;
		HealthDataResolver resolver = new HealthDataResolver(mStore, null);
		
		// Each column that mCurrentEntryListener reads by name has to appear in this property
		// list.
		HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
			.setDataType("com.samsung.health.heart_rate")
			.setProperties(new String [] {
				"heart_rate",
				"pkg_name",
				"deviceuuid",
				"comment",
				"heart_beat_count",
				"create_time",
				"datauuid",
				"update_time",
				"time_offset",
				"start_time",
				"end_time"
			})
			.build();
	    
	    // Only failures thrown while starting the read are caught here and answered directly; the
	    // data itself arrives later in the listener.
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
    
	/**
	 * Copies each listed column of the last row as a string, closes the cursor in finally, and
	 * then sends exactly one reply with keepCallback false.
	 */
	private final HealthResultHolder.ResultListener<HealthDataResolver.ReadResult> mCurrentEntryListener = new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
		@Override
		public void onResult(final HealthDataResolver.ReadResult result) {
			Cursor cursor = null;
			JSONObject jResult = null;
			String heartRate = null;
			String packageName = null;
			String deviceUuid = null;
			String comment = null;
			String heartBeatCount = null;
			String createTime = null;
			String uuid = null;
			String updateTime = null;
			String timeOffset = null;
			String startTime = null;
			String endTime = null;
			
			try {
				cursor = result.getResultCursor();
				
				// The request sets no sort, so moveToLast takes whichever row comes last in the
				// cursor's order. A null or empty cursor leaves every field null.
				if(cursor != null && cursor.moveToLast()) {
					heartRate = cursor.getString(cursor.getColumnIndex("heart_rate"));
					packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
					deviceUuid = cursor.getString(cursor.getColumnIndex("deviceuuid"));
					comment = cursor.getString(cursor.getColumnIndex("comment"));
					heartBeatCount = cursor.getString(cursor.getColumnIndex("heart_beat_count"));
					createTime = cursor.getString(cursor.getColumnIndex("create_time"));
					uuid = cursor.getString(cursor.getColumnIndex("datauuid"));
					updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
					timeOffset = cursor.getString(cursor.getColumnIndex("time_offset"));
					startTime = cursor.getString(cursor.getColumnIndex("start_time"));
					endTime = cursor.getString(cursor.getColumnIndex("end_time"));
				}	
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	
			// Only heart_rate decides the outcome: a null value, whether from no rows or from a
			// row lacking it, yields the "No data found" ERROR reply.
			if (heartRate != null) {
				jResult = new JSONObject();
				try {
					jResult.put("healthdatatype", "com.samsung.health.heart_rate");
					jResult.put("heartRate", heartRate);
					// org.json removes the key when put is given null, so a null column is left
					// out of the reply rather than sent as null.
					jResult.put("packageName", packageName);
					jResult.put("deviceUuid", deviceUuid);
					jResult.put("comment", comment);
					jResult.put("heartBeatCount", heartBeatCount);
					jResult.put("createTime", createTime);
					jResult.put("uuid", uuid);
					jResult.put("updateTime", updateTime);
					jResult.put("timeOffset", timeOffset);
					jResult.put("startTime", startTime);
					jResult.put("endTime", endTime);
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jResult);
					mPlugin.setKeepCallback(false);
					mCurrentCallbackContext.sendPluginResult(mPlugin);		
				} catch (JSONException e) {
					mCurrentCallbackContext.error(e.getMessage());
				}
				
			} else {
				jResult = new JSONObject();
				try {
					jResult.put("healthdatatype", "com.samsung.health.heart_rate");
					jResult.put("message", "No data found");
					PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, jResult);
					mPlugin.setKeepCallback(false);
					mCurrentCallbackContext.sendPluginResult(mPlugin);		
				} catch (JSONException e) {
					mCurrentCallbackContext.error(e.getMessage());
				}
			}	
		}
	};
}
