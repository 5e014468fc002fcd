/*
 * Drives HealthPlugin's setup and permission actions through TestPage, which calls execute with a
 * fresh call id and files every result under that id. page.answer holds execute's boolean return,
 * and page.last idles the main looper first, so answers sent later have arrived before a check.
 * Each test builds its own page, so no connection or grant carries over from one test to the next.
 */
package com.samsung.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.samsung.health.TestPage.fields;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthPluginTest {

    /**
     * The connect answer must keep its callback open (keep true), because later disconnect and
     * onDestroy answers are sent to that same id.
     */
    @Test
    public void initializeThenConnectAnswersConnectedAndKeepsTheCallback() throws Exception {
        TestPage page = new TestPage();
        String init = page.call("initializeHealthDataService");
        assertTrue(page.answer);
        assertEquals(PluginResult.Status.OK, page.last(init).getStatus());

        String connect = page.call("connectHealthDataStore");
        assertTrue(page.answer);
        PluginResult result = page.last(connect);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertEquals("Connected", result.getMessage());
        assertTrue(result.getKeepCallback());
    }

    @Test
    public void connectBeforeInitializeAnswersTheErrorCode() throws Exception {
        TestPage page = new TestPage();
        // Without initializeHealthDataService first, connect answers ERROR whose message is the
        // NOT_INITIALIZED code as text, and closes the callback.
        PluginResult result = page.last(page.call("connectHealthDataStore"));
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals(String.valueOf(HealthConnectionErrorResult.NOT_INITIALIZED), result.getMessage());
        assertFalse(result.getKeepCallback());
    }

    @Test
    public void disconnectAnswersOnTheConnectCallback() throws Exception {
        TestPage page = new TestPage();
        // Before any connect, disconnect answers "Unable to disconnect" on its own id.
        assertEquals("Unable to disconnect", page.last(page.call("disconnectHealthDataStore")).getMessage());

        String connect = page.connect();
        String disconnect = page.call("disconnectHealthDataStore");
        assertTrue(page.answer);
        // The Disconnected answer lands on the connect call's id, so the disconnect id receives
        // nothing at all.
        assertEquals(PluginResult.Status.OK, page.last(connect).getStatus());
        assertEquals("Disconnected", page.last(connect).getMessage());
        assertTrue(page.of(disconnect).isEmpty());
    }

    @Test
    public void requestPermissionsReportsTheFlaggedTypesOnly() throws Exception {
        TestPage page = new TestPage();
        page.connect();
        // The five flags stand for heart rate, UV exposure, sleep, exercise and step daily trend,
        // in that order: true, false, true, false, true requests heart rate, sleep and step daily
        // trend, and the reply names exactly those three.
        String request = page.call("requestPermissions", true, false, true, false, true);
        assertTrue(page.answer);
        assertEquals(PluginResult.Status.OK, page.last(request).getStatus());
        assertEquals(fields("{permissionRequestStatus: 1, hasHeartRateReadPermission: true,"
                + " hasSleepReadPermission: true, hasStepDailyTrendReadPermission: true}"),
                fields(page.json(request)));

        // The set follows the latest flags: a type flagged before and not now is left out.
        request = page.call("requestPermissions", false, true, false, true, false);
        assertEquals(fields("{permissionRequestStatus: 1, hasUvExposureReadPermission: true,"
                + " hasExerciseReadPermission: true}"), fields(page.json(request)));

        // A non-boolean in any slot makes execute return false with "invalid parameter".
        request = page.call("requestPermissions", true, "yes", true, true, true);
        assertFalse(page.answer);
        assertEquals("invalid parameter", page.last(request).getMessage());
    }

    @Test
    public void requestPermissionsPassesOnTheManagersErrors() throws Exception {
        TestPage page = new TestPage();
        // Before connect, the reply is the store's not-connected message and execute returns
        // false.
        String request = page.call("requestPermissions", true, true, true, true, true);
        assertFalse(page.answer);
        assertEquals("The health data store is not connected", page.last(request).getMessage());

        page.connect();
        // All five flags false means no type is asked for, which is an error and not an empty
        // success.
        request = page.call("requestPermissions", false, false, false, false, false);
        assertFalse(page.answer);
        assertEquals("No permission key given", page.last(request).getMessage());
    }

    @Test
    public void isPermissionAcquiredTellsTheGrantsOfTheFlaggedTypes() throws Exception {
        TestPage page = new TestPage();
        page.connect();
        // Before any request, the flagged types heart rate and UV exposure both read as not
        // granted.
        String check = page.call("isPermissionAcquired", true, true, false, false, false);
        assertTrue(page.answer);
        assertEquals(fields("{hasHeartRateReadPermission: false, hasUvExposureReadPermission: false}"),
                fields(page.json(check)));

        // Granting heart rate and exercise, then checking heart rate, UV and exercise, gives true,
        // false, true.
        page.call("requestPermissions", true, false, false, true, false);
        check = page.call("isPermissionAcquired", true, true, false, true, false);
        assertEquals(PluginResult.Status.OK, page.last(check).getStatus());
        assertEquals(fields("{hasHeartRateReadPermission: true, hasUvExposureReadPermission: false,"
                + " hasExerciseReadPermission: true}"), fields(page.json(check)));

        // Four arguments instead of five also count as an invalid parameter.
        check = page.call("isPermissionAcquired", true, true, true, true);
        assertFalse(page.answer);
        assertEquals("invalid parameter", page.last(check).getMessage());

        check = page.call("isPermissionAcquired", false, false, false, false, false);
        assertFalse(page.answer);
        assertEquals("No permission key given", page.last(check).getMessage());
    }

    @Test
    public void anUnknownActionIsAnErrorAndNotHandled() throws Exception {
        TestPage page = new TestPage();
        // An action that is not defined returns false and answers ERROR with the action name
        // appended after the colon, with no space.
        PluginResult result = page.last(page.call("getCurrentWeightEntry"));
        assertFalse(page.answer);
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals("No such action defined:getCurrentWeightEntry", result.getMessage());
    }

    @Test
    public void onDestroyDisconnectsTheStore() throws Exception {
        TestPage page = new TestPage();
        // onDestroy with nothing connected sends no result to any id.
        page.plugin.onDestroy();
        assertTrue(page.results.isEmpty());

        String connect = page.connect();
        // After a connect, onDestroy answers Disconnected on the connect id, and later permission
        // checks find the store not connected.
        page.plugin.onDestroy();
        assertEquals("Disconnected", page.last(connect).getMessage());
        String check = page.call("isPermissionAcquired", true, true, true, true, true);
        assertEquals("The health data store is not connected", page.last(check).getMessage());
    }
}
