// Stand-in of the Cordova host (org.apache.cordova), which loads this plug-in in a real app: only
// the members that the plug-in calls.
package org.apache.cordova;

import android.app.Activity;

/** What the host hands a plug-in: the activity that shows the web page. */
public interface CordovaInterface {
    Activity getActivity();
}
