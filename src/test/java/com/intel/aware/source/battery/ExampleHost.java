/*
 * Drives BatteryJavaSource from a text file of commands named by the system property "commands",
 * printing each call's result and every published update. Each line is one of activate,
 * deactivate, battery, broadcast or wait, and the main looper is idled after each command so that
 * receivers run before the next line is read.
 */
package com.intel.aware.source.battery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example host, no test: plays the framework's host and the device's battery for BatteryJavaSource,
 * one line of the file named by -Dcommands at a time. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private final SourcePublisher mPublisher = new SourcePublisher() {
        @Override
        public void publishContextUpdate(DataSetIdent dataSet, Item item) {
            System.out.println(new String(dataSet.value) + " " + item.value);
        }
    };

    @Test
    public void run() throws Exception {
        BatteryJavaSource source = Robolectric.buildService(BatteryJavaSource.class).create().get();
        // An empty SourceEngineAccess is passed, not null.
        source.init(new SourceEngineAccess() {});
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            // A blank line splits to one empty word, which the default branch skips without
            // printing.
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "activate":
                        SubscriptionTuplet tuplet = new SubscriptionTuplet();
                        // A limit of 3 keeps the options JSON in one piece, spaces included.
                        tuplet.options = line.trim().split("\\s+", 3)[2];
                        System.out.println(source.activateContext(tuplet, dataSet(words[1]), mPublisher));
                        break;
                    case "deactivate":
                        System.out.println(source.deactivateContext(dataSet(words[1])));
                        break;
                    case "battery":
                        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
                        // The words are level, scale and status; a non-number or a missing word
                        // throws and ends the run, since only CFException is caught.
                        changed.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1]));
                        changed.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(words[2]));
                        changed.putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(words[3]));
                        // Sticky, so a subscription activated later still gets this reading.
                        RuntimeEnvironment.getApplication().sendStickyBroadcast(changed);
                        break;
                    case "broadcast":
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(words[1]));
                        break;
                    case "wait":
                        // The seconds may be fractional, so "wait 1.5" keeps idling for 1500 ms,
                        // delivering broadcasts every 10 ms while subscription threads run.
                        long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                        while (System.currentTimeMillis() < end) {
                            shadowOf(Looper.getMainLooper()).idle();
                            Thread.sleep(10);
                        }
                        break;
                    default:
                        if (!words[0].isEmpty()) {
                            System.out.println("unknown command: " + line);
                        }
                }
            } catch (CFException e) {
                // The exception's message is printed and the file's next line is still processed.
                System.out.println(e.getMessage());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static DataSetIdent dataSet(String name) {
        DataSetIdent ds = new DataSetIdent();
        ds.setValue(name.getBytes());
        return ds;
    }
}
