// Stand-in of the Cordova host (org.apache.cordova), which loads this plug-in in a real app: only
// the members that the plug-in calls.
package org.apache.cordova;

/** The web view whose page called the plug-in; results go back to the page through it. */
public interface CordovaWebView {
    void sendPluginResult(PluginResult result, String callbackId);
}
