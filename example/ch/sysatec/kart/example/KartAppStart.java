/*
 * The start: runs the app under Robolectric as a phone would. Bluetooth is on, the stand-in kart
 * from stubs/ is in range, ExampleControlActivity is registered under the remote-control category
 * as a caller's manifest registers it, KartDiscoveryActivity is launched and the kart announced.
 * It prints the rows the screen lists, taps the first and prints what the control screen shows
 * once connected. Run it with the command in README.md.
 */
package ch.sysatec.kart.example;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import ch.sysatec.kart.KartDiscoveryActivity;
import ch.sysatec.kart.R;
import ch.sysatec.kart.standin.StandInKart;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KartAppStart {

    /** Registers a control screen under the remote-control category, as a caller's manifest does. */
    public static void registerControlScreen(Class<? extends Activity> screen) {
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_RUN);
        filter.addCategory(RuntimeEnvironment.getApplication().getString(R.string.remote_control_intent_category));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInKart standIn = new StandInKart("Kart #1", "00:11:22:33:44:55");
        registerControlScreen(ExampleControlActivity.class);

        ActivityController<KartDiscoveryActivity> discovery = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        standIn.announce(discovery.get());
        shadowOf(getMainLooper()).idle();

        ListView list = discovery.get().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.device_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(discovery.get()).getNextStartedActivity();
        discovery.pause().stop().destroy();

        ActivityController<ExampleControlActivity> control = Robolectric.buildActivity(ExampleControlActivity.class, started).setup();
        idleUntil(() -> control.get().events().toString().contains("connected: true"));
        System.out.println("control screen:\n" + control.get().events());
        control.pause().stop().destroy();
    }
}
