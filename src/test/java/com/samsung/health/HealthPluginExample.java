package com.samsung.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Cordova host of a web page, so that each job can be run by hand. It runs the
 * file of calls named by -Dcalls (default example/calls.txt) and prints each result the web view
 * receives; the README tells the command and the file's format. Its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthPluginExample implements CordovaInterface, CordovaWebView {
    private Activity activity;

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        String message = result.getMessage() == null ? "" : " " + result.getMessage();
        System.out.println("#" + callbackId + " " + result.getStatus() + " keep=" + result.getKeepCallback() + message);
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HealthPlugin plugin = new HealthPlugin();
        plugin.initialize(this, this);
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        for (int number = 1; number <= lines.size(); number++) {
            String line = lines.get(number - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "[]";
            if (words[0].equals("record")) {
                String[] record = rest.split("\\s+", 2);
                HealthDataStore.insert(activity, record[0], new JSONObject(record[1]));
            } else if (!plugin.execute(words[0], new JSONArray(rest), new CallbackContext(String.valueOf(number), this))) {
                System.out.println("#" + number + " execute=false");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        plugin.onDestroy();
    }
}
