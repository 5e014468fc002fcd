/*
 * Runs, for each of the five data types, the observer job and the read checks through
 * HealthPlugin.execute, building action names from a type name as add<Name>Observer,
 * remove<Name>Observer and getCurrent<Name>Entry. Records go into the store with page.record, and
 * page.of and page.last idle the main looper so that observer events and read answers arrive
 * before results are counted. Heart rate and UV exposure reads report only the latest record,
 * sleep and exercise list every record with a start time, and step daily trend lists only days
 * with a nonzero count.
 */
package com.samsung.health;

import static com.samsung.health.TestPage.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The observers and reads of each data type, through HealthPlugin.execute. */
@RunWith(RobolectricTestRunner.class)
public class ReportersTest {
    /**
     * Each constant must equal the healthdatatype field the matching reporter puts in its replies;
     * the step type's prefix differs from the others.
     */
    private static final String HEART_RATE = "com.samsung.health.heart_rate";
    private static final String UV_EXPOSURE = "com.samsung.health.uv_exposure";
    private static final String SLEEP = "com.samsung.health.sleep";
    private static final String EXERCISE = "com.samsung.health.exercise";
    private static final String STEPS = "com.samsung.shealth.step_daily_trend";

    @Test
    public void heartRateObserver() throws Exception {
        observerJob("HeartRate", HEART_RATE);
    }

    @Test
    public void uvExposureObserver() throws Exception {
        observerJob("UvExposure", UV_EXPOSURE);
    }

    @Test
    public void sleepObserver() throws Exception {
        observerJob("Sleep", SLEEP);
    }

    @Test
    public void exerciseObserver() throws Exception {
        observerJob("Exercise", EXERCISE);
    }

    @Test
    public void stepDailyTrendObserver() throws Exception {
        observerJob("StepDailyTrend", STEPS);
    }

    /** add, a record, a second add, remove and a remove with none added, for one data type. */
    private static void observerJob(String name, String dataType) throws Exception {
        TestPage page = new TestPage();
        page.connect();
        // Removing before any add answers ERROR and closes that callback.
        String remove = page.call("remove" + name + "Observer");
        assertResult(page.last(remove), PluginResult.Status.ERROR, false, dataType, "Observer not added");

        String add = page.call("add" + name + "Observer");
        assertTrue(page.answer);
        assertResult(page.last(add), PluginResult.Status.OK, true, dataType, "observer successfully added");
        // A record of the observed type adds one event on the add callback, giving two results:
        // the added reply and one change.
        page.record(dataType, "{}");
        assertEquals(2, page.of(add).size());
        assertResult(page.last(add), PluginResult.Status.OK, true, dataType, "data type value changed");
        // A record of a different type must not reach this observer; sleep takes exercise as its
        // other type, since its usual other type is itself.
        page.record(dataType.equals(SLEEP) ? EXERCISE : SLEEP, "{}");
        assertEquals(2, page.of(add).size());

        // A second add registers nothing new, and the changes go to its callback from then on.
        String again = page.call("add" + name + "Observer");
        assertResult(page.last(again), PluginResult.Status.OK, true, dataType, "observer already added");
        // After the second add, changes go only to the newer callback: both ids end with two
        // results each.
        page.record(dataType, "{}");
        assertEquals(2, page.of(add).size());
        assertEquals(2, page.of(again).size());

        remove = page.call("remove" + name + "Observer");
        // Remove closes its callback (keep false), and a record afterwards sends no further event
        // to the last add.
        assertResult(page.last(remove), PluginResult.Status.OK, false, dataType, "Observer successfully removed");
        page.record(dataType, "{}");
        assertEquals(2, page.of(again).size());

        // With the store disconnected, the stand-in's IllegalStateException comes back as an error.
        page.call("disconnectHealthDataStore");
        add = page.call("add" + name + "Observer");
        assertEquals(PluginResult.Status.ERROR, page.last(add).getStatus());
        assertEquals("The health data store is not connected", page.last(add).getMessage());
    }

    private static void assertResult(PluginResult result, PluginResult.Status status, boolean keep,
            String dataType, String message) throws Exception {
        // Checks the keep flag too, and parses the message as JSON, since reporters send an object
        // and not plain text.
        assertEquals(status, result.getStatus());
        assertEquals(keep, result.getKeepCallback());
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals(dataType, json.getString("healthdatatype"));
        assertEquals(message, json.getString("message"));
    }

    /**
     * Without READ permission the read answers the SecurityException's message; with it and no
     * records, ERROR "No data found", to each of two overlapping reads. The page is left connected
     * with every READ permission.
     */
    private static TestPage assertNoEntry(String name, String dataType) throws Exception {
        TestPage page = new TestPage();
        page.connect();
        String read = page.call("getCurrent" + name + "Entry");
        assertTrue(page.answer);
        // The read still returns true from execute; the permission failure comes back as an ERROR
        // answer naming the data type.
        assertEquals(PluginResult.Status.ERROR, page.last(read).getStatus());
        assertEquals("No READ permission on " + dataType, page.last(read).getMessage());

        // All five flags true grant READ on every type, so each read test can go on with the same
        // page.
        page.call("requestPermissions", true, true, true, true, true);
        // A second read before the first one's answer has come: each caller gets its own answer.
        String first = page.call("getCurrent" + name + "Entry");
        read = page.call("getCurrent" + name + "Entry");
        // Each of the two overlapping reads gets exactly one answer under its own id.
        assertEquals(1, page.of(first).size());
        assertEquals(1, page.of(read).size());
        assertResult(page.last(first), PluginResult.Status.ERROR, false, dataType, "No data found");
        assertResult(page.last(read), PluginResult.Status.ERROR, false, dataType, "No data found");
        return page;
    }

    @Test
    public void heartRateEntryIsTheLastRecord() throws Exception {
        TestPage page = assertNoEntry("HeartRate", HEART_RATE);
        // The record with start_time 2000 is inserted last and is the one reported; numbers come
        // back as strings, so heart_rate 80 reads as '80'.
        page.record(HEART_RATE, "{heart_rate: 72, start_time: 1000}");
        page.record(HEART_RATE, "{heart_rate: 80, heart_beat_count: 1, start_time: 2000, end_time: 2060,"
                + " pkg_name: 'com.example.watch', comment: 'run'}");
        String read = page.call("getCurrentHeartRateEntry");
        PluginResult result = page.last(read);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertFalse(result.getKeepCallback());
        // fields compares the whole key set, so columns the record lacks, such as deviceUuid, must
        // be absent from the reply.
        assertEquals(fields("{healthdatatype: '" + HEART_RATE + "', heartRate: '80', heartBeatCount: '1',"
                + " startTime: '2000', endTime: '2060', packageName: 'com.example.watch', comment: 'run'}"),
                fields(page.json(read)));

        // heart_rate alone decides: a last record without it is no data.
        page.record(HEART_RATE, "{start_time: 3000}");
        // Only the latest record counts: since it lacks heart_rate, earlier complete records do
        // not rescue the read.
        read = page.call("getCurrentHeartRateEntry");
        assertResult(page.last(read), PluginResult.Status.ERROR, false, HEART_RATE, "No data found");

        page.call("disconnectHealthDataStore");
        // After disconnect, a read answers the store's not-connected message.
        read = page.call("getCurrentHeartRateEntry");
        assertEquals("The health data store is not connected", page.last(read).getMessage());
    }

    @Test
    public void uvExposureEntryIsTheLastRecord() throws Exception {
        TestPage page = assertNoEntry("UvExposure", UV_EXPOSURE);
        page.record(UV_EXPOSURE, "{uv_index: 3, start_time: 1000}");
        page.record(UV_EXPOSURE, "{uv_index: 5, start_time: 2000, latitude: 37.5, longitude: 127,"
                + " altitude: 40, accuracy: 10}");
        String read = page.call("getCurrentUvExposureEntry");
        assertEquals(PluginResult.Status.OK, page.last(read).getStatus());
        // Decimal and whole numbers both come back as text, so 37.5 reads as '37.5' and 127 as
        // '127'.
        assertEquals(fields("{healthdatatype: '" + UV_EXPOSURE + "', uvIndex: '5', startTime: '2000',"
                + " latitude: '37.5', longitude: '127', altitude: '40', accuracy: '10'}"), fields(page.json(read)));

        // A latest record without uv_index makes the read answer no data.
        page.record(UV_EXPOSURE, "{start_time: 3000}");
        read = page.call("getCurrentUvExposureEntry");
        assertResult(page.last(read), PluginResult.Status.ERROR, false, UV_EXPOSURE, "No data found");
    }

    @Test
    public void sleepEntryHasEachRecordWithAStartTime() throws Exception {
        TestPage page = assertNoEntry("Sleep", SLEEP);
        page.record(SLEEP, "{start_time: 1000, end_time: 2000, comment: 'nap'}");
        // A record with no start_time is left out, so item_count is 1 and not 2.
        page.record(SLEEP, "{end_time: 3000}");
        String read = page.call("getCurrentSleepEntry");
        assertEquals(PluginResult.Status.OK, page.last(read).getStatus());
        JSONObject json = page.json(read);
        assertEquals(1, json.getInt("item_count"));
        assertEquals(fields("{startTime: '1000', endTime: '2000', comment: 'nap'}"),
                fields(json.getJSONArray("items").getJSONObject(0)));

        page.record(SLEEP, "{start_time: 4000}");
        json = page.json(page.call("getCurrentSleepEntry"));
        assertEquals(2, json.getInt("item_count"));
        // A newly added record with start_time 4000 appears second in items, after the earlier
        // one.
        assertEquals("4000", json.getJSONArray("items").getJSONObject(1).getString("startTime"));
    }

    @Test
    public void exerciseEntryHasEachRecordWithAStartTime() throws Exception {
        TestPage page = assertNoEntry("Exercise", EXERCISE);
        page.record(EXERCISE, "{exercise_type: 1002, start_time: 1000, end_time: 2000, duration: 1000,"
                + " calorie: 310.5, distance: 5000}");
        // The middle record has no start_time, so only two of the three records become items.
        page.record(EXERCISE, "{exercise_type: 1002, duration: 600}");
        page.record(EXERCISE, "{start_time: 4000, comment: 'swim'}");
        String read = page.call("getCurrentExerciseEntry");
        assertEquals(PluginResult.Status.OK, page.last(read).getStatus());
        JSONObject json = page.json(read);
        assertEquals(2, json.getInt("item_count"));
        assertEquals(fields("{exerciseType: '1002', startTime: '1000', endTime: '2000', duration: '1000',"
                + " calorie: '310.5', distance: '5000'}"), fields(json.getJSONArray("items").getJSONObject(0)));
        // The second item holds only startTime and comment, because putting a null value into a
        // JSONObject removes the key.
        assertEquals(fields("{startTime: '4000', comment: 'swim'}"),
                fields(json.getJSONArray("items").getJSONObject(1)));
    }

    @Test
    public void stepDailyTrendEntryHasEachDayWithSteps() throws Exception {
        TestPage page = assertNoEntry("StepDailyTrend", STEPS);
        // A day with count 0 and a day with no count are both left out, so the read answers ERROR.
        page.record(STEPS, "{day_time: 86400000, count: 0}");
        page.record(STEPS, "{day_time: 172800000}");
        String read = page.call("getCurrentStepDailyTrendEntry");
        assertResult(page.last(read), PluginResult.Status.ERROR, false, STEPS, "No data found");
        // Even the no-data reply carries item_count, here 0.
        assertEquals(0, page.json(read).getInt("item_count"));

        page.record(STEPS, "{day_time: 259200000, count: 8432, calorie: 310.5, distance: 6120.2,"
                + " source_type: -2, pkg_name: 'com.example.watch'}");
        read = page.call("getCurrentStepDailyTrendEntry");
        assertEquals(PluginResult.Status.OK, page.last(read).getStatus());
        JSONObject json = page.json(read);
        assertEquals(1, json.getInt("item_count"));
        // day_time keeps its column name as the key while pkg_name becomes packageName, and every
        // value is text, such as source_type '-2'.
        assertEquals(fields("{day_time: '259200000', count: '8432', calorie: '310.5', distance: '6120.2',"
                + " source_type: '-2', packageName: 'com.example.watch'}"),
                fields(json.getJSONArray("items").getJSONObject(0)));
    }
}
