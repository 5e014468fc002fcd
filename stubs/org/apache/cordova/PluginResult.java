// Stand-in of the Cordova host (org.apache.cordova), which loads this plug-in in a real app: only
// the members that the plug-in calls, and those that the example and the tests read.
package org.apache.cordova;

import org.json.JSONObject;

/** A result for the page: a status, a message and whether the page's callback stays open. */
public class PluginResult {
    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, int i) {
        this(status, String.valueOf(i));
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    public Status getStatus() {
        return status;
    }

    /** The message as the page gets it: an object's JSON text, the string, the number, or null for none. */
    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
