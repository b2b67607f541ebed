package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The transport is the function that handles the communication with the bluetooth device
 */
public final class RfCommTransport implements Transport {
	private TransportListener listener = null; // The notification from the Bluetooth transport will be used in the Threaded Reader
	private TransportState state; // Last known state of the transport

	private BluetoothAdapter btAdapter; // Used to communicate with the bluetooth protocol
	private BluetoothDevice btDevice; // The bluetooth device that will be used, obtained thanks to the adapter
	private BluetoothSocket btSocket; // The bluetooth socket that will be used to establish connection
	private InputStream btInput; // Stream used to receive data from the kart
	private OutputStream btOutput; // Stream used to send data to the kart


	/**
	 * One connect per instance: btReader is a single Thread, and starting it a second time throws
	 * IllegalThreadStateException.
	 */
	@Override
	public void connect(String connectionString) throws Exception{
		// If there was no bluetooth adapter set, we get the default one
		if(btAdapter == null) btAdapter = BluetoothAdapter.getDefaultAdapter();


		// Bluetooth is enabled (checked)
		if (btAdapter != null && btAdapter.isEnabled()) {
			// "Connect" to the device (may not reach or create pairing) -> with the device address
			btDevice = btAdapter.getRemoteDevice(connectionString);
			// createBond is called through reflection; a false result means pairing could not
			// start.
			if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				// We need to start the pairing, by calling the hidden pairing function
				Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
				Method createBondMethod = bluetoothDeviceClass.getMethod("createBond");
				Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);

				// Pairing can't be started -> we throw an exception
				if (!returnValue) {
					throw new IOException("Unable to pair with device!");
				}
				else { // Pairing has been started, we wait until the device is bonded
					// Polls every 250 ms, so connect blocks its caller until the device reports
					// BOND_BONDED, or falls back to BOND_NONE after bonding (pairing refused or
					// timed out).
					boolean bonding = false;
					int bondState;
					while ((bondState = btDevice.getBondState()) != BluetoothDevice.BOND_BONDED) {
						if (bondState == BluetoothDevice.BOND_BONDING) bonding = true;
						else if (bonding) break; // back to BOND_NONE, reported below
						Thread.sleep(250); // We wait a bit between checks so we don't spend the CPU cycles
					}
				}
			}

			// If the pairing failed, we raise an exception.
			if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				btDevice = null;
				throw new IOException("Unable to pair with device!");
			}

			// Create the socket to the device
			btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

			// Connection of the socket
			btSocket.connect();

			// Get the streams for later operations on the datagram
			btInput = btSocket.getInputStream();
			btOutput = btSocket.getOutputStream();

			// Start the read thread
			btReader.start();
		}
		else {
			// No Bluetooth can be used
			throw new IOException("Bluetooth adapter is deactivated, please enable it to find Bluetooth devices.");
		}
	}



	@Override
	public void connect(DiscoveryEntity entity) throws Exception{
		// A DiscoveryEntity of another type throws ClassCastException here.
		connect(((RfCommDiscoveryEntity) entity).getDeviceAddress());
	}



	/// <summary> Checks whether the transport is connected to the peer </summary>
	@Override
	public boolean isConnected(){
		return btSocket != null && btSocket.isConnected();
	}


	/// <summary> Requests the transport to disconnect </summary>
	@Override
	public void disconnect() {
		// Can't disconnect if device IS disconnected
		if (btSocket == null) return;

		// Delete the streams.
		btInput = null;
		// Clearing the streams first stops the reader loop and keeps the IOException from close
		// out of errorIndication.
		btOutput = null;

		// Try to close the socket
		try {
			btSocket.close();
		} catch (IOException exception) {
			// Print the exception
			exception.printStackTrace();
		}
		btSocket = null;

		// Invalidate the bluetooth device
		btDevice = null;

		// State is now lost link
		setState(TransportState.ConnectionLost);
		// The listener is cleared after setState, so the ConnectionLost change reaches it and
		// nothing later does.
		listener = null;
	}




	/// <summary> Sets the listener for notifications </summary>
	@Override
	public void setListener(TransportListener listener) {
		this.listener = listener;
	}



	/// <summary> Sends data on the stream </summary>
	@Override
	public boolean write(ByteBuffer data) {
		// Can't write to the socket if not valid, or if the stream is not connected
		if (btSocket == null || btOutput == null || !btSocket.isConnected()) return false;

		try {
			// Write data to the stream
			data.flip(); // Flip the buffer to make it readable
			byte[] dataAsArray = new byte[data.remaining()]; // Array sized to all the available data
			data.get(dataAsArray); // Fill data into the array
			btOutput.write(dataAsArray);
			return true;
		}
		catch (Exception e) { // We catch everything
			e.printStackTrace();
			// Any write failure tears down the connection.
			disconnect();
		}
		return false;
	}

	/// <summary> Threaded reading from the bluetooth stream </summary>
	private final Thread btReader = new Thread() {
		@Override
		public void run() {
			// Each read returns at most 128 bytes, so a frame can be split across two
			// dataIndication calls.
			byte[] buffer = new byte[128]; // Read buffer

			InputStream input;
			while ((input = btInput) != null) { // Stop the thread once the stream is released
				try {
					// Blocks until data arrives; closing the socket in disconnect ends the read
					// with an IOException.
					int bytesRead = input.read(buffer);

					// End of stream, the connection is gone
					if (bytesRead < 0) {
						disconnect();
						break;
					}

					// Copy to a ByteBuffer that is sized according to the read bytes.
					ByteBuffer bb = ByteBuffer.allocate(bytesRead);
					bb.put(buffer, 0, bytesRead);
					// Flipped so the listener reads from index 0 up to bytesRead.
					bb.flip();

					// Notify listener about data
					if (listener != null) listener.dataIndication(RfCommTransport.this, bb);
				}
				catch (IOException e) {
					// A null btInput means disconnect closed the stream, so the error is expected
					// and not reported.
					if (btInput != null) {
						if (listener != null) {
							listener.errorIndication(RfCommTransport.this, e.getMessage());
						}
						e.printStackTrace();
					}
					disconnect(); // After an error, we disconnect
				}
			}
		}
	};


	/**
	 * This will notify the listener of the changes of its state (if there are some)
	 * @param state The new transport state
	 */
	private void setState(TransportState state) {
		if (state == this.state) return; // If state is the same, do nothing
		this.state = state; // Update our new state
		if (listener != null) listener.stateChangeIndication(this, state); // Notify listener about the new state
	}
}
