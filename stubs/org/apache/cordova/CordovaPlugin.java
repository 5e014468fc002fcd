// Stand-in of the Cordova host (org.apache.cordova), which loads this plug-in in a real app: only
// the members that the plug-in calls.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/** Base of a plug-in: the host calls initialize once, execute for each call of the page, and onDestroy. */
public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Answers false: the action is not handled. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onDestroy() {
    }
}
