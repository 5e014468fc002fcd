package com.samsung.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthPluginTest {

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
}
