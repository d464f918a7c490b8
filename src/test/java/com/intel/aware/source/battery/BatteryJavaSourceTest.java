/*
 * Runs BatteryJavaSource under Robolectric and checks what it publishes for each subscription
 * operator. It fakes battery readings and power broadcasts on the main looper and collects every
 * published update as a string. Percent subscriptions publish from their own thread, so those
 * tests poll until that thread sleeps or until enough updates arrive before sending more input or
 * asserting.
 */
package com.intel.aware.source.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryJavaSourceTest {

    private BatteryJavaSource mSource;
    /**
     * Synchronized because percent subscriptions publish from their own thread while the test
     * thread reads the list.
     */
    private final List<String> mUpdates = Collections.synchronizedList(new ArrayList<String>());
    private final SourcePublisher mPublisher = new SourcePublisher() {
        @Override
        public void publishContextUpdate(DataSetIdent dataSet, Item item) {
            // Each update becomes "<data set name> <item value>", e.g. "s
            // {\"charging\":true,\"percent\":50}", which is the form the assertions compare
            // against.
            mUpdates.add(new String(dataSet.value) + " " + item.value);
        }
    };

    @Before
    public void setUp() {
        // create() runs the service's onCreate before init; the tests pass no engine access.
        mSource = Robolectric.buildService(BatteryJavaSource.class).create().get();
        mSource.init(null);
    }

    private boolean activate(String dataSet, String options) throws CFException {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = options;
        return mSource.activateContext(tuplet, dataSet(dataSet), mPublisher);
    }

    private static DataSetIdent dataSet(String name) {
        DataSetIdent ds = new DataSetIdent();
        ds.setValue(name.getBytes());
        return ds;
    }

    /**
     * The scale is fixed at 100 so the level equals the percent. The broadcast is sticky so a
     * receiver registered later still gets this reading, and idling the main looper delivers it
     * before the method returns.
     */
    private void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling the main looper runs the receivers, so their updates are in the list when this
     * returns.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until a percent subscription's thread sleeps in its loop. It registers for battery
     * changes just before, and the sticky reading reaches its receiver inside that call.
     */
    private static void awaitPercentThreadSleeping() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, then returns without failing; if the thread
        // never sleeps, the test's own assertion reports it.
        for (int i = 0; i < 100; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().equals("PercentThread")
                        && thread.getState() == Thread.State.TIMED_WAITING) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    private void awaitUpdates(int count) throws InterruptedException {
        // Gives up after about 5 s without failing, leaving the caller's assertEquals to show how
        // many updates are missing.
        for (int i = 0; i < 100 && mUpdates.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void statePublishesChargingAndPercentOnce() throws Exception {
        // The reading is sent before activating, so it is already sticky when the subscription
        // asks for it; status FULL is expected to count as charging.
        battery(50, BatteryManager.BATTERY_STATUS_FULL);

        assertTrue(activate("s", "{\"operator\":\"state\"}"));
        assertTrue(mSource.deactivateContext(dataSet("s")));

        assertEquals(Arrays.asList("s {\"charging\":true,\"percent\":50}"), mUpdates);
    }

    @Test
    public void chargingEventPublishesConnectAndDisconnect() throws Exception {
        assertTrue(activate("c", "{\"operator\":\"chargingevent\"}"));

        broadcast(Intent.ACTION_POWER_CONNECTED);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);

        assertEquals(Arrays.asList("c {\"charging\":true}", "c {\"charging\":false}"), mUpdates);
    }

    @Test
    public void batteryLowEventPublishesLowAndOkay() throws Exception {
        assertTrue(activate("l", "{\"operator\":\"batterylowevent\"}"));

        broadcast(Intent.ACTION_BATTERY_LOW);
        broadcast(Intent.ACTION_BATTERY_OKAY);

        assertEquals(Arrays.asList("l {\"batterylow\":true}", "l {\"batterylow\":false}"), mUpdates);
    }

    @Test
    public void percentDeltaKeepsFirstReadingAsBaselineAndAddsUpStepsEitherWay() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(activate("d", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"delta\",\"delta\":5}"));
        // Waiting here makes the sticky 80 the baseline before the later levels arrive, so none of
        // them takes its place.
        awaitPercentThreadSleeping();

        // With delta 5 from baseline 80: 78 and 76 are too close, 75 is 5 away and is published as
        // the new baseline, 77 and 79 stay within 5 of it, and 80 is 5 above and is published.
        for (int level : new int[] {78, 76, 75, 77, 79, 80}) {
            battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING);
        }

        assertEquals(Arrays.asList("d {\"percent\":75}", "d {\"percent\":80}"), mUpdates);
        assertTrue(mSource.deactivateContext(dataSet("d")));
    }

    @Test
    public void percentFrequencyPublishesAtOnce() throws Exception {
        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // 60 s is the smallest period accepted; the current 40 is expected right away, not after
        // the period, and awaitUpdates is needed because it comes from the subscription's thread.
        assertTrue(activate("f", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"frequency\",\"frequency\":60}"));
        awaitUpdates(1);
        assertTrue(mSource.deactivateContext(dataSet("f")));

        assertEquals(Arrays.asList("f {\"percent\":40}"), mUpdates);
    }

    @Test
    public void deactivateEndsChargingSubscription() throws Exception {
        assertTrue(activate("c", "{\"operator\":\"chargingevent\"}"));

        assertTrue(mSource.deactivateContext(dataSet("c")));
        // Sent after deactivation, so any update here would mean the receiver was still
        // registered.
        broadcast(Intent.ACTION_POWER_CONNECTED);

        assertEquals(Collections.emptyList(), mUpdates);
    }

    @Test
    public void nullArgumentsThrow() {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = "{\"operator\":\"state\"}";
        // Each null argument is expected to raise a CFException whose message names that argument.
        assertThrows("tuplet == null", () -> mSource.activateContext(null, dataSet("x"), mPublisher));
        assertThrows("dataSet == null", () -> mSource.activateContext(tuplet, null, mPublisher));
        assertThrows("sourcePublisher == null", () -> mSource.activateContext(tuplet, dataSet("x"), null));
        assertThrows("dataSet == null", () -> mSource.deactivateContext(null));
    }

    /**
     * A lambda for this interface may throw the checked CFException, which a Runnable cannot.
     */
    private interface Call {
        void run() throws CFException;
    }

    private static void assertThrows(String message, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not a CFException, so it passes the catch
            // below and fails the test.
            fail("no CFException: " + message);
        } catch (CFException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void rejectedOptionsReturnFalse() throws Exception {
        // Rejected in turn: an unknown operator, a percent event with no event operator, an
        // unknown event operator, a zero delta and a period under 60 s.
        assertFalse(activate("x", "{\"operator\":\"unknown\"}"));
        assertFalse(activate("x", "{\"operator\":\"batterypercentevent\"}"));
        assertFalse(activate("x", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"other\"}"));
        assertFalse(activate("x", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"delta\",\"delta\":0}"));
        assertFalse(activate("x", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"frequency\",\"frequency\":59}"));
        // 4295028 s wraps to 60704 ms when multiplied first.
        assertFalse(activate("x", "{\"operator\":\"batterypercentevent\",\"eventoperator\":\"frequency\",\"frequency\":4295028}"));
        // Options that are not JSON are also expected to yield false rather than an exception.
        assertFalse(activate("x", "not json"));
    }

    @Test
    public void deactivatingUnknownDataSetReturnsFalse() throws Exception {
        // An unknown data set gives false, not a CFException.
        assertFalse(mSource.deactivateContext(dataSet("none")));
    }
}
