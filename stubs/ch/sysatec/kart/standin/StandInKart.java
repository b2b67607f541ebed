/*
 * Stand-in kart: not the kart's firmware, a plain stand-in for the device at the other end of the
 * Bluetooth link, so that the app can be run under Robolectric. It is a bonded remote device of
 * Robolectric's Bluetooth shadows; it decodes the KartV1 frames (55, address, value high, value
 * low, AA) that the app writes on the RFCOMM socket, keeps the last value of each control register
 * and every word written to the sequence FIFO (register 8), and sends the status frames its caller
 * hands it in the same framing.
 */
package ch.sysatec.kart.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StandInKart {

    private static final int FIFO_ADDRESS = 8;

    private final BluetoothDevice device;
    private final int[] controlRegisters = new int[16];
    private final List<Integer> sequenceFifo = new ArrayList<>();
    private final byte[] frame = new byte[5];
    private int framePosition = 0;

    public StandInKart(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Announces this kart to a running discovery, as the adapter does for a device in range. */
    public void announce(Context context) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(found);
    }

    /** Last value, 16 bits unsigned, the app wrote to a control register. */
    public int controlRegister(int address) throws IOException {
        receive();
        return controlRegisters[address];
    }

    /** Every word, in order, the app wrote to the sequence FIFO register. */
    public List<Integer> sequenceFifo() throws IOException {
        receive();
        return sequenceFifo;
    }

    /** Sends one status frame to the app. */
    public void sendStatus(int address, int value) throws IOException {
        OutputStream out = shadowOf(socket()).getInputStreamFeeder();
        out.write(new byte[] {0x55, (byte) address, (byte) (value >> 8), (byte) value, (byte) 0xAA});
        out.flush();
    }

    /** Ends the link from the kart's side, as when the kart is switched off. */
    public void switchOff() throws IOException {
        shadowOf(socket()).getInputStreamFeeder().close();
    }

    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Decodes what the app has written so far; bytes outside a frame are skipped. */
    private void receive() throws IOException {
        InputStream in = shadowOf(socket()).getOutputStreamSink();
        while (in.available() > 0) {
            byte b = (byte) in.read();
            if (framePosition == 0 && b != 0x55) continue;
            frame[framePosition++] = b;
            if (framePosition < frame.length) continue;
            framePosition = 0;
            if (frame[4] != (byte) 0xAA) continue;
            int address = frame[1] & 0xFF;
            int value = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            if (address < controlRegisters.length) controlRegisters[address] = value;
            if (address == FIFO_ADDRESS) sequenceFifo.add(value);
        }
    }
}
