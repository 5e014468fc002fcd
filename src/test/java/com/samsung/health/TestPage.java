package com.samsung.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the Cordova host and its web page for the tests: it creates HealthPlugin and initializes
 * it as Cordova does, calls execute as cordova.exec does, and keeps each result under its call's id.
 */
class TestPage implements CordovaInterface, CordovaWebView {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final HealthPlugin plugin = new HealthPlugin();
    final Map<String, List<PluginResult>> results = new HashMap<>();
    boolean answer;
    private int calls;

    TestPage() throws Exception {
        // Each reporter is a process-wide singleton that keeps the store of its first getInstance,
        // and Robolectric keeps static fields between tests: each page starts with none.
        for (Class<?> reporter : Arrays.asList(HeartRateReporter.class, UvExposureReporter.class,
                SleepReporter.class, ExerciseReporter.class, StepDailyTrendReporter.class)) {
            Field instance = reporter.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        plugin.initialize(this, this);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        results.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
    }

    /** Calls the action with the given arguments and returns the call's id. */
    String call(String action, Object... args) throws JSONException {
        String id = "call" + (++calls);
        answer = plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext(id, this));
        return id;
    }

    /** Initializes the service and connects the store; returns the connect call's id. */
    String connect() throws JSONException {
        call("initializeHealthDataService");
        return call("connectHealthDataStore");
    }

    void record(String dataType, String values) throws JSONException {
        HealthDataStore.insert(activity, dataType, new JSONObject(values));
    }

    /** The call's results, once the answers that are on their way have come. */
    List<PluginResult> of(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        return results.getOrDefault(id, new ArrayList<>());
    }

    PluginResult last(String id) {
        List<PluginResult> list = of(id);
        return list.get(list.size() - 1);
    }

    /** The message of the call's last result, as a JSON object. */
    JSONObject json(String id) throws JSONException {
        return new JSONObject(last(id).getMessage());
    }

    /** The object's keys and values as text, in key order, so that two objects compare whatever their order. */
    static Map<String, String> fields(Object object) throws JSONException {
        JSONObject json = object instanceof JSONObject ? (JSONObject) object : new JSONObject((String) object);
        Map<String, String> fields = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.get(key).toString());
        }
        return fields;
    }
}
