/*
 * Tests KartDiscoveryActivity and RfCommDiscovery against Robolectric's Bluetooth adapter, with
 * StandInKart instances announcing themselves to the screen as found devices. open sets the screen
 * up and idles so the first scan is running. The tests then drive it with announcements, menu
 * clicks and lifecycle calls and read the list rows and the options menu. The tap tests register
 * control screens under the remote-control category, as a caller's manifest does, and check which
 * screen starts, or what is shown when none or several match.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import ch.sysatec.kart.comm.discovery.UiThreadDiscoveryListenerWrapper;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscovery;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscoveryEntity;
import ch.sysatec.kart.example.ExampleControlActivity;
import ch.sysatec.kart.example.KartAppStart;
import ch.sysatec.kart.standin.StandInKart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KartDiscoveryActivityTest {

    private StandInKart kart;
    private ActivityController<KartDiscoveryActivity> controller;

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        kart = new StandInKart("Kart #1", "00:11:22:33:44:55");
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private KartDiscoveryActivity open() {
        controller = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** The options menu as the action bar builds it after invalidateOptionsMenu. */
    private static Menu menu(Activity activity) {
        // A fresh RoboMenu on each call, so item visibility and action views reflect the screen's
        // state at the moment it is asked.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private ListView list() {
        return controller.get().findViewById(R.id.list);
    }

    private String row(int index, int viewId) {
        // Builds a fresh row view for the index and reads one of its text views, as the list would
        // when drawing that row.
        return ((TextView) list().getAdapter().getView(index, null, list()).findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsFoundKartsWhileScanning() {
        KartDiscoveryActivity activity = open();
        // While scanning, Stop shows, Scan is hidden and the refresh item carries a progress bar;
        // the empty view is visible while no kart has been found.
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        assertFalse(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).getActionView() instanceof ProgressBar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        // Two announcements of the same kart and one of a device named Headset still leave a
        // single row.
        kart.announce(activity);
        kart.announce(activity);
        new StandInKart("Headset", "00:11:22:33:44:66").announce(activity);
        shadowOf(getMainLooper()).idle();

        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Kart #1", row(0, R.id.device_name));
        // The address line puts the transport name before the device address.
        assertEquals("Bluetooth 00:11:22:33:44:55", row(0, R.id.device_address));
        assertEquals(View.VISIBLE, list().getAdapter().getView(0, null, list()).findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void menuStopsAndRescans() {
        KartDiscoveryActivity activity = open();
        kart.announce(activity);
        shadowOf(getMainLooper()).idle();

        // Stop ends the adapter's discovery and switches the menu back, but keeps the karts
        // already listed.
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        shadowOf(getMainLooper()).idle();
        Menu menu = menu(activity);
        assertFalse(menu.findItem(R.id.menu_stop).isVisible());
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        assertNull(menu.findItem(R.id.menu_refresh).getActionView());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(1, list().getAdapter().getCount());

        // Scan clears the list at once and restarts discovery, so the kart must announce itself
        // again to reappear.
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        kart.announce(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list().getAdapter().getCount());

        // Pausing empties the list and stops discovery; resume restores the screen for close().
        controller.pause();
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        controller.resume();
    }

    @Test
    public void turnsBluetoothOnOrReportsItMissing() {
        // With the adapter off, opening the screen switches it on and tells the user with a toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.discovery_start_bluetooth), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // Without Bluetooth support the discovery cannot start, and the toast names
        // RfCommDiscovery.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        assertEquals("Could not start discovery RfCommDiscovery !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoveryStopsOnlyWhatItStarted() {
        RfCommDiscovery discovery = new RfCommDiscovery();
        // A stop before any start and a second stop after the first both throw nothing, and
        // discovery stays off after the first stop.
        discovery.stopDiscovery();
        assertTrue(discovery.startDiscovery(new UiThreadDiscoveryListenerWrapper(), RuntimeEnvironment.getApplication()));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        discovery.stopDiscovery();
        discovery.stopDiscovery();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void unnamedEntityShowsUnknownDevice() {
        open();
        // An empty device name falls back to the unknown-device string; the entity is added to the
        // list adapter directly, without going through discovery.
        shadowOf(kart.device()).setName("");
        ((KartDiscoveryListAdapter) list().getAdapter()).addEntity(new RfCommDiscoveryEntity(kart.device()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.discovery_unknown_device), row(0, R.id.device_name));
    }

    private KartDiscoveryActivity tapFirstKart() {
        KartDiscoveryActivity activity = open();
        kart.announce(activity);
        shadowOf(getMainLooper()).idle();
        list().performItemClick(null, 0, 0);
        return activity;
    }

    @Test
    public void tapOpensTheControlScreenWithTheKart() {
        // With one registered control screen, the tap starts it directly with the kart's entity,
        // whose uuid is RFCOM: followed by the device address.
        KartAppStart.registerControlScreen(ExampleControlActivity.class);
        Intent started = shadowOf(tapFirstKart()).getNextStartedActivity();
        assertEquals(ExampleControlActivity.class.getName(), started.getComponent().getClassName());
        RfCommDiscoveryEntity entity = (RfCommDiscoveryEntity) started.getSerializableExtra(AbstractKartControlActivity.EXTRAS_ENTITY);
        assertEquals("RFCOM:00:11:22:33:44:55", entity.getUuid());
    }

    @Test
    public void tapWithoutControlScreenShowsToast() {
        // With nothing registered under the category, no activity starts and a toast says so.
        assertNull(shadowOf(tapFirstKart()).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.discovery_error_no_activity), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A second control screen with no behaviour, there only so that two activities match the
     * category.
     */
    public static class OtherControlActivity extends Activity {
    }

    @Test
    public void tapWithSeveralControlScreensOffersTheirLabels() {
        // Each screen gets its simple name as its label and is then registered under the category.
        for (Class<? extends Activity> screen : java.util.List.of(ExampleControlActivity.class, OtherControlActivity.class)) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                    new ComponentName(RuntimeEnvironment.getApplication(), screen)).nonLocalizedLabel = screen.getSimpleName();
            KartAppStart.registerControlScreen(screen);
        }
        KartDiscoveryActivity activity = tapFirstKart();
        // With two matches no activity starts at once; instead a dialog lists their labels.
        assertNull(shadowOf(activity).getNextStartedActivity());

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter menu = dialog.getListView().getAdapter();
        assertEquals(2, menu.getCount());
        // The test does not rely on the dialog's order, so it finds OtherControlActivity's index
        // and checks the other label.
        int other = menu.getItem(0).toString().equals("OtherControlActivity") ? 0 : 1;
        assertEquals("ExampleControlActivity", menu.getItem(1 - other).toString());
        shadowOf(dialog).clickOnItem(other);
        assertEquals(OtherControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
