package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

/**
 * Class describing the behaviour of the discovery part of the Bluetooth service (for the RFComm)
 */
public final class RfCommDiscovery implements Discovery {
	// Inner listener //
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				// Matching ignores case and needs both "kart" and "#", so "Kart #3" passes;
				// devices without a name are skipped.
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Since the kart interface is unknown by the phone, we apply a filter to only notify the listener if the device is a kart.
				// Since we have no UUID that is only for the SPP (only names are provided), the rule is:
				// All devices are named Kart#N (possibly with spaces, like Kart #3)
				// So we will search for Kart and # in the name

				if(btDevice.getName() != null && btDevice.getName().toLowerCase().contains("kart")
						&& btDevice.getName().toLowerCase().contains("#") ) {

					// Notify the listener
					if (listener != null) listener.entityFoundIndication(RfCommDiscovery.this, new RfCommDiscoveryEntity(btDevice));
				}
			}
			// When the Bluetooth adapter gets ready, we start discovering
			else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Discovery starts whenever the adapter turns on while this receiver is
				// registered, including after enable() in startDiscovery.
				if(btAdapter.getState() == BluetoothAdapter.STATE_ON) {
					btAdapter.startDiscovery();
				}
			}
		}
	};


	// Members - By default, all members are null
	private DiscoveryListener listener;
	private BluetoothAdapter btAdapter;
	private Context context;


	/**
	 * The discovery process starts, it needs a listener and the context to start
	 * @param listener The listener notified by the discovery class
	 * @param context The context, used in the phone to notify
	 * @return Boolean, TRUE if the discovery is started
	 */
	@Override
	public boolean startDiscovery(DiscoveryListener listener, Context context) {
		// Listener and context can't be null
		if (listener == null || context == null) return false;

		// Sets the listener and the context, gets the Bluetooth adapter
		this.listener = listener;
		this.context = context;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the phone can't handle the bluetooth, it returns false
		if (btAdapter == null) return false;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before enable() so the broadcast for the adapter turning on is received.
		context.registerReceiver(btReceiver, filter);

		// If bluetooth is not enabled, we enable it and open a Toast
		if(!btAdapter.isEnabled()) {
			btAdapter.enable();
			Toast.makeText(this.context, R.string.discovery_start_bluetooth, Toast.LENGTH_SHORT).show();
			// True here only means enabling was requested; discovery starts later from the
			// receiver.
			return true;
		}
		// Else, we start the discovery right away
		else return btAdapter.startDiscovery();
	}


	@Override
	public void stopDiscovery() {
		// Only a startDiscovery that reached registerReceiver leaves both context and btAdapter
		// set; clearing the context makes a second stop do nothing.
		if(context != null && btAdapter != null) {
			context.unregisterReceiver(btReceiver);
			btAdapter.cancelDiscovery();
			context = null;
		}
	}


}
