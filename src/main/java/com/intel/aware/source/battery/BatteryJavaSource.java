/*
 * Publishes battery information to a context framework, with each subscription keyed by the string
 * form of its dataset identifier. activateContext reads the JSON "operator" option and files the
 * subscription in one of four maps. Charging and battery-low subscriptions share one broadcast
 * receiver each, which sends every event to all publishers in its map. Percent subscriptions get a
 * PercentThread that either polls on a timer or publishes when the level moves by a set amount,
 * while a state subscription gets a StateThread that publishes once. deactivateContext finds the
 * identifier in one of the maps, removes it and stops or waits for whatever was delivering its
 * updates.
 */
package com.intel.aware.source.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CF accessor service providing access to the battery information
 *
 * Supported "operator" options:
 * 'batterypercentevent' with eventoperator 'delta' - invokes update if change in battery level is at least the given amount
 * 'batterypercentevent' with eventoperator 'frequency' - invokes update at frequency specified (in seconds)
 * 'state' - invokes a single update with the charging state and battery level
 * 'chargingevent' - invoke update on the charging event (charger connecting or disconnecting)
 * 'batterylowevent' - invoke update on the battery low or battery okay event
 */

public class BatteryJavaSource extends SourceAccessService {

    // Since there are different subscription options that have different handlers,
    // the handlers will be held in maps using the dataSetID as the key
    // The handlers will then be used when discarding the source
    private final Map<String, SourcePublisher> mChargingSubscriptions =
            new HashMap<String, SourcePublisher>();
    /**
     * Publishers for battery-low subscriptions, keyed like mChargingSubscriptions; mLowReceiver is
     * registered only while this map is non-empty.
     */
    private final Map<String, SourcePublisher> mBatteryLowSubscriptions =
            new HashMap<String, SourcePublisher>();
    /**
     * Running percent monitors by dataset key; an entry is removed and its thread stopped in
     * deactivateContext, or replaced when the same key is activated again.
     */
    private final Map<String, PercentThread> mPercentSubscriptions = 
            new HashMap<String, PercentThread>();
    /**
     * State threads by dataset key; each thread publishes once, and the entry stays until
     * deactivateContext removes it.
     */
    private final Map<String, StateThread> mStateSubscriptions = 
            new HashMap<String, StateThread>();

    /**
     * Single receiver instances shared by all charging or battery-low subscriptions; each is
     * registered when its map goes from empty to one entry and unregistered when it goes back to
     * empty.
     */
    private ChargingBroadcastReceiver mChargingReceiver = new ChargingBroadcastReceiver();
    private BatteryLowBroadcastReceiver mLowReceiver = new BatteryLowBroadcastReceiver();

    /**
     * Overwritten on every activateContext call with the latest "operator" value and read only
     * inside that call.
     */
    private String mOptionString;                // Store subscription option

    @Override
    public boolean deactivateContext(DataSetIdent ds) throws CFException {
        Log.d("BatteryJavaSource", "deactivateContext");
        // A null identifier is reported as an invalid-parameter CFException rather than returning
        // false.
        if (null == ds) {
            CFException cfe = new CFException();
            cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
            cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
            cfe.setMessage("dataSet == null");
            throw cfe;
        }

        SourcePublisher sp = null;
        
        // the charging & batteryLow option will just put into the list. 
        // for every new request invoke the same callback
        synchronized (mChargingSubscriptions) {
            sp = mChargingSubscriptions.remove(new String(ds.value));
            if (null != sp) {
                 // Unregistering only once the map is empty matches the single registration made
                 // for the first subscriber, so each receiver is registered at most once at a
                 // time.
                 if (mChargingSubscriptions.isEmpty()) { 
                     unregisterReceiver(mChargingReceiver);
                 }
                 return true;
             }
        }

        synchronized (mBatteryLowSubscriptions) {
            sp = mBatteryLowSubscriptions.remove(new String(ds.value));
            if (null != sp) {
                if (mBatteryLowSubscriptions.isEmpty()) { 
                    unregisterReceiver(mLowReceiver);
                }
                return true;
            }
        }

        synchronized (mPercentSubscriptions) {
            PercentThread thread = mPercentSubscriptions.remove(new String(ds.value));
            if (null != thread) {
                // The thread checks this flag about once a second while polling and every 100 ms
                // in delta mode, so the join below waits at most about that long. The map lock is
                // held during the join, so percent activations wait too.
                thread.setRunning(false);
                try {
                    thread.join();
                    return true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("BatteryJavaSource", "error in join");
                }
            }
        }

        synchronized(mStateSubscriptions) {
            StateThread thread = mStateSubscriptions.remove(new String(ds.value));
            if (null != thread) {
                try {
                    // No stop signal is sent because a StateThread publishes once and then ends,
                    // so join only waits for that single update to finish.
                    thread.join();
                    return true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("BatteryJavaSource", "error in join");
                }
            }
        }
        
        Log.e("BatteryJavaSource", "Don't find such dataset");
        return false;
    }

    /**
     * @see com.intel.context.service.SourceAccessService#activateContext(SubscriptionTuplet,
     *      DataSetIdent, SourcePublisher)
     */
    @Override
    public boolean activateContext(SubscriptionTuplet subscriptionTuplet,
            DataSetIdent dataSetIdent, SourcePublisher sourcePublisher)
            throws CFException {

        boolean bActivated = false;
        // One exception object is prepared with the invalid-parameter source and code, and only
        // its message changes for each null argument. Any other failure (bad JSON, missing or
        // unknown operator, out-of-range values) is logged and reported by returning false.
        CFException cfe = new CFException();
        
        cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
        if (null == subscriptionTuplet) {
            cfe.setMessage("tuplet == null");
            throw cfe;
        }

        if (null == dataSetIdent) {
            cfe.setMessage("dataSet == null");
            throw cfe;
        }

        if (null == sourcePublisher) {
            cfe.setMessage("sourcePublisher == null");
            throw cfe;
        }

        Log.d("BatteryJavaSource", "activateContext called with options: " + subscriptionTuplet.options);

        JSONObject options;
        try {
            options = new JSONObject(subscriptionTuplet.options);
            // getString throws JSONException when "operator" is absent; the catch below turns that
            // into a false return.
            mOptionString = options.getString("operator");
            if (mOptionString.equals("batterylowevent")) {
                synchronized (mBatteryLowSubscriptions) {
                    // Only the first battery-low subscriber registers the receiver. Putting an
                    // existing key again replaces its publisher without a second registration.
                    if (mBatteryLowSubscriptions.isEmpty()) {
                        IntentFilter iFilter = new IntentFilter();
                        iFilter.addAction(Intent.ACTION_BATTERY_LOW);
                        iFilter.addAction(Intent.ACTION_BATTERY_OKAY);
                        registerReceiver(this.mLowReceiver, iFilter);
                    }
                    mBatteryLowSubscriptions.put(new String(dataSetIdent.value), sourcePublisher);
                    bActivated = true;
                }
            } else if (mOptionString.equals("chargingevent")) {
                synchronized (mChargingSubscriptions) {
                    if (mChargingSubscriptions.isEmpty()) {
                        IntentFilter iFilter = new IntentFilter();
                        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                        registerReceiver(this.mChargingReceiver, iFilter);
                    }
                    mChargingSubscriptions.put(new String(dataSetIdent.value), sourcePublisher);
                    bActivated = true;
                }
            } else if (mOptionString.equals("batterypercentevent")) {
                // Without "eventoperator" nothing is stored and bActivated stays false.
                if (!options.has("eventoperator")) {
                    Log.e("BatteryJavaSource", "option don't have field: event operator"); 
                }  else {
                    String eventOperator = options.getString("eventoperator");

                    // Only the value for the chosen mode is filled in; the other stays 0 and
                    // PercentThread never reads it.
                    int frequency = 0;
                    int delta = 0;
                    if (eventOperator.equals("frequency")) {
                        if (!options.has("frequency")) {
                            // The default is already in milliseconds (60000, one minute), so it
                            // skips the seconds-to-milliseconds step below.
                            frequency = 60 * 1000;
                        } else {
                            // The allowed range is 60 to 86400 seconds inclusive, i.e. one minute
                            // to one day, checked before the seconds become milliseconds (300 gives
                            // 300000) so that no product overflows int.
                            frequency  = options.getInt("frequency");
                            if (frequency > 24 * 60 * 60 || frequency < 60) {
                                Log.e("BatteryJavaSource", "over the frequency range: 60s ~1 day");
                                return false;
                            }
                            frequency *= 1000;
                        } 
                    } else if (eventOperator.equals("delta")) {
                        if (!options.has("delta")) {
                            // A missing delta means a change of 5 percentage points; an explicit
                            // value must be between 1 and 100.
                            delta = 5;
                        } else {
                            delta = options.getInt("delta");
                            if (delta > 100 || delta < 1) {
                                Log.e("BatteryJavaSource", "over the percent range: 1 ~100");
                                return false;
                            }
                        }
                    } else {
                        Log.e("BatteryJavaSource", "option has can't recognized field:" + eventOperator);
                        return false;
                    }

                    synchronized(mPercentSubscriptions) {
                        PercentThread pt = new PercentThread(dataSetIdent, sourcePublisher, 
                                eventOperator, frequency, delta);
                        // The thread starts before it is stored. The map lock is held throughout,
                        // so deactivateContext cannot look it up in between. Re-activating the same
                        // dataset stops the thread it replaces.
                        pt.start();
                        PercentThread old = mPercentSubscriptions.put(new String(dataSetIdent.value), pt);
                        if (null != old) {
                            // The replaced thread is only told to stop and is not joined here; it
                            // ends by itself after its next flag check.
                            old.setRunning(false);
                        }
                        bActivated = true;
                    }
                }
            } else if (mOptionString.equals("state")){
                synchronized (mStateSubscriptions) {
                    // Each call starts a new one-shot thread. put replaces any earlier thread
                    // stored under the same key, and that thread still delivers its single update.
                    StateThread st = new StateThread(dataSetIdent, sourcePublisher);
                    st.start();
                    mStateSubscriptions.put(new String(dataSetIdent.value), st);
                    bActivated = true;
                }
            } else {
                Log.e("BatteryJavaSource", "can't parse it");
            }
        } catch (JSONException e) {
            Log.e("BatteryJavaSource", "Could not parse Tuplet Options");
        }

        return bActivated;
    }

    /**
     * Nothing to do on demand, because updates are pushed by the threads and receivers.
     */
    @Override
    public void updateContext() {}

    /**
     * @see com.intel.context.service.SourceAccessService#init(com.intel.context.service.SourceEngineAccess)
     */
    @Override
    public void init(SourceEngineAccess engineAccess) {
        Log.d("BatteryJavaSource", "Init method invoked");
    }

    /**
     * Reads the battery once and publishes a JSON object with "charging" and "percent", then ends.
     */
    private class StateThread extends Thread {
        private final SourcePublisher mPublisher;
        private final DataSetIdent mDataSet;
        
        public StateThread(final DataSetIdent ds,
                final SourcePublisher publisher) {
            this.mPublisher = publisher;
            this.mDataSet = ds;
        }

        @Override
        public void run() {
            try {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast
                // returns its last intent without leaving a receiver registered, which gives a
                // one-off snapshot.
                Intent batteryStatus = registerReceiver(null, ifilter);
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, as does a battery that is actively charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

                JSONObject jsonItem = new JSONObject();
                jsonItem.put("charging", isCharging);
                
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer division truncates, for example level 37 with scale 40 gives 3700 / 40 =
                // 92, not 92.5.
                int batteryPct = level * 100 / scale;

                jsonItem.put("percent", batteryPct);
                    
                final Item item = new Item();
                item.value = jsonItem.toString();
                item.dataSet = mDataSet;

                Log.d("BatteryJavaSource", "Publishing context update: " + item.value);
                mPublisher.publishContextUpdate(mDataSet, item);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Monitors the battery percentage for one subscription, either on a fixed period (mFrequency,
     * in milliseconds) or on a change of at least mDelta percentage points.
     */
    private class PercentThread extends Thread {
        private final SourcePublisher mPublisher;
        private final DataSetIdent mDataSet;
        private final String mOperator;
        private int mFrequency;
        private int mDelta;
        /**
         * Written by the thread calling deactivateContext, or activateContext when it replaces this
         * thread, and read by this thread's loops.
         */
        private volatile boolean mRunning = true;
        /**
         * A value of -1 means no reading has been seen yet, so the first delta-mode broadcast only
         * sets the baseline.
         */
        private int mBatteryPct = -1;
        
        public PercentThread(final DataSetIdent ds,
                final SourcePublisher publisher,
                final String eventOperator,
                int frequency, 
                int delta) {
            this.mPublisher = publisher;
            this.mDataSet = ds;
            this.mOperator = eventOperator;
            this.mFrequency = frequency;
            this.mDelta = delta;
        }

        /**
         * activateContext creates this thread only with "frequency" or "delta"; any other operator
         * would make run return at once.
         */
        public void run() {
            if (mOperator.equals("frequency") == true) {
                monitorAsFrequency();
            } else if (mOperator.equals("delta") == true) {
                monitorAsDelta();
            } 
        }
        
        public void setRunning(boolean run) {
            mRunning = run;
        }

        /**
         * Publishes a reading at once, then waits one period before the next, so the first update
         * arrives right after activation.
         */
        private void monitorAsFrequency() {
            while (mRunning) {
                try {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent batteryStatus = registerReceiver(null, ifilter);
                    
                    JSONObject jsonItem = new JSONObject();
                    
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Uses the same truncating percentage as StateThread, for example level 45
                    // with scale 50 gives 90.
                    int batteryPct = level * 100 / scale;
                    Log.d("BatteryJavaSource", "level:" + level + " scale is " + scale + "batteryPct" + batteryPct);

                    try {
                        jsonItem.put("percent", batteryPct);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Skips the wait and goes straight back to reading the battery.
                        continue;
                    }
                    
                    final Item item = new Item();
                    item.value = jsonItem.toString();
                    item.dataSet = mDataSet;

                    Log.d("BatteryJavaSource", "Publishing context update: " + item.value);
                    mPublisher.publishContextUpdate(mDataSet, item);

                    // Sleep in one-second steps so that a stop request is noticed quickly
                    int i = mFrequency/1000;
                    // For example, mFrequency 300000 gives 300 one-second sleeps. A stop request
                    // during the wait ends the loop within one second, and the outer loop then
                    // exits without publishing again.
                    while (i > 0 && mRunning) {
                        this.sleep(1000);
                        i--;
                    }
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current wait short; if still running, the loop
                    // publishes again at once.
                    e.printStackTrace();
                }
            } 
        }

        /**
         * The battery-changed receiver does the publishing. This loop only keeps the thread alive,
         * checking the flag every 100 ms, so the join in deactivateContext returns only after the
         * receiver is unregistered below.
         */
        private void monitorAsDelta() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mChangedReceiver, iFilter);

            while (mRunning) {
                try {
                    this.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            if (mRunning == false) {
                // Unregistering after the loop ends stops further delta updates for this
                // subscription.
                unregisterReceiver(mChangedReceiver);
            }
        }

        /**
         * Registration for the sticky ACTION_BATTERY_CHANGED broadcast delivers the current
         * battery state straight away, which sets the mBatteryPct baseline.
         */
        private final BroadcastReceiver mChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("BatteryJavaSource", "onReceive in broadcastReceiver");
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int batteryPct = level * 100 / scale;
                Log.d("BatteryJavaSource", "level:" + level + " scale is " + scale + "batteryPct" + batteryPct);

                if (mBatteryPct < 0) {
                    mBatteryPct = batteryPct;
                } else {
                    // Publishes when the absolute change from the last published value reaches
                    // mDelta. With mDelta 5 and a baseline of 80, a reading of 76 is ignored and
                    // 75 is published. Because the baseline moves only when publishing, small
                    // steps such as 80, 79, 78 add up until the total reaches the delta.
                    if ( (batteryPct - mBatteryPct >= mDelta) || (mBatteryPct - batteryPct >= mDelta)) {
                        mBatteryPct = batteryPct;
                        JSONObject jsonItem = new JSONObject();

                        try {
                            jsonItem.put("percent", mBatteryPct);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final Item item = new Item();
                        item.value = jsonItem.toString();
                        item.dataSet = mDataSet;

                        Log.d("BatteryJavaSource", "Publishing context update: " + item.value);
                        mPublisher.publishContextUpdate(mDataSet, item);
                    }
                }
            }
        };
    }

    /**
     * Turns power-connected and power-disconnected broadcasts into {"charging": true/false} and
     * sends that one item to every charging subscriber. Any other action leaves the object empty,
     * and "{}" is still sent.
     */
    private class ChargingBroadcastReceiver extends BroadcastReceiver {
        private SourcePublisher mPublisher;
        private DataSetIdent mDataSet = new DataSetIdent();
        
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (null == action) {
                Log.e("BatteryJavaSource", "broadcast action is null");
            } else {
                final Item item = new Item();
                try {
                    JSONObject jsonItem = new JSONObject();
                    if (action.equals(Intent.ACTION_POWER_CONNECTED) == true ) {
                        jsonItem.put("charging", true);
                    } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED) == true) {
                        jsonItem.put("charging", false);
                    } 
                    Log.d("BatteryJavaSource", jsonItem.toString());

                    item.value = jsonItem.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } 

                Log.d("BatteryJavaSource", "Publishing context update: ");
                // The map lock is held during the whole fan-out, so activation or deactivation of
                // charging subscriptions waits until every publisher has been called.
                synchronized (mChargingSubscriptions) {
                    for(Map.Entry<String, SourcePublisher> entry : mChargingSubscriptions.entrySet()){
                        mPublisher = entry.getValue();
                        // The same DataSetIdent and Item objects go to every publisher, with the
                        // identifier reset from the map key before each call. getBytes here undoes
                        // the new String(ds.value) used to build the key.
                        mDataSet.setValue(entry.getKey().getBytes());
                        item.dataSet = mDataSet;
                        mPublisher.publishContextUpdate(mDataSet, item);
                    }
                } 
            }
        }
    }

    /**
     * Works like ChargingBroadcastReceiver, but for battery-low and battery-okay broadcasts,
     * giving {"batterylow": true/false} to every battery-low subscriber.
     */
    private class BatteryLowBroadcastReceiver extends BroadcastReceiver {
        private SourcePublisher mPublisher;
        private DataSetIdent mDataSet = new DataSetIdent();

        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (null == action) {
                Log.e("BatteryJavaSource", "broadcast action is null");
            } else {
                final Item item = new Item();
                try {
                    JSONObject jsonItem = new JSONObject();
                    if (action.equals(Intent.ACTION_BATTERY_LOW) == true ) {
                        jsonItem.put("batterylow", true);
                    } else if (action.equals(Intent.ACTION_BATTERY_OKAY) == true) {
                        jsonItem.put("batterylow", false);
                    } 
                    Log.d("BatteryJavaSource", jsonItem.toString());

                    item.value = jsonItem.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } 

                Log.d("BatteryJavaSource", "Publishing context update: ");
                // As in the charging receiver, the lock spans all publisher calls, and one
                // DataSetIdent is reused with its value reset from each key.
                synchronized (mBatteryLowSubscriptions) {
                    for(Map.Entry<String, SourcePublisher> entry : mBatteryLowSubscriptions.entrySet()){
                        mPublisher = entry.getValue();
                        mDataSet.setValue(entry.getKey().getBytes());
                        item.dataSet = mDataSet;
                        mPublisher.publishContextUpdate(mDataSet, item);
                    }
                }
            }
        }
    }
}
