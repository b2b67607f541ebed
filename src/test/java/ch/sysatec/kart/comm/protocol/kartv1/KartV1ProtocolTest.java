/*
 * Feeds raw bytes into KartV1Protocol through a fake Transport and checks which status registers
 * it reports. It also checks how transport errors and state changes are passed on, and that
 * dispose disconnects the transport and stops writes.
 */
package ch.sysatec.kart.comm.protocol.kartv1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class KartV1ProtocolTest {

    private final List<String> received = new ArrayList<>();
    /**
     * Counts write calls, so the test can show that nothing is sent after dispose.
     */
    private int writes = 0;
    private boolean connected = true;

    private final Transport transport = new Transport() {
        public void connect(String connectionString) {}
        public void connect(DiscoveryEntity entity) {}
        public boolean isConnected() { return connected; }
        // Lets the test see that dispose closed the link.
        public void disconnect() { connected = false; }
        public void setListener(TransportListener listener) {}
        public boolean write(ByteBuffer data) { writes++; return true; }
    };

    private final ProtocolListener listener = new ProtocolListener() {
        public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
            received.add(register + "=" + value);
        }
        public void stateChangeIndication(Protocol protocol, ProtocolState state) {
            received.add(state.toString());
        }
        public void errorIndication(Protocol protocol, String message) {
            received.add(message);
        }
    };

    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int value : values) buffer.put((byte) value);
        // flip sets the limit to the bytes put and the position to zero, so the protocol reads
        // them from the start.
        buffer.flip();
        return buffer;
    }

    @Test
    public void framingSkipsNoiseBadFramesAndUnknownAddresses() {
        KartV1Protocol protocol = new KartV1Protocol();
        protocol.initialize(transport, listener);
        // Frames are 0x55, address, value high, value low, 0xAA. Only two give indications:
        // address 0 with 0xFFFF, read as signed 16 bits to give -1, and address 5 with 0x5DC0,
        // which is 24000. The leading 0x00, the frame ending in 0x00 instead of 0xAA, and the
        // addresses 0x85 and 0x10 give none.
        protocol.dataIndication(transport, bytes(0x00, 0x55, 0x05, 0x5D, 0xC0, 0x00,
                0x55, 0x85, 0x00, 0x01, 0xAA, 0x55, 0x10, 0x00, 0x01, 0xAA,
                0x55, 0x00, 0xFF, 0xFF, 0xAA, 0x55, 0x05, 0x5D));
        // This call completes the address 5 frame begun at the end of the previous buffer, so a
        // partial frame carries over between calls.
        protocol.dataIndication(transport, bytes(0xC0, 0xAA));
        assertEquals(List.of("HallSensorCounter1=-1", "BatteryVoltageLevel=24000"), received);

        protocol.errorIndication(transport, "broken");
        // A transport error is reported with a prefix, and a lost connection is reported as the
        // Offline protocol state.
        protocol.stateChangeIndication(transport, TransportState.ConnectionLost);
        assertEquals(List.of("HallSensorCounter1=-1", "BatteryVoltageLevel=24000", "Transport error: broken", "Offline"), received);

        protocol.dispose();
        assertFalse(connected);
        assertFalse(protocol.isReady());
        protocol.setRegisterValue(KartControlRegister.LEDs, 1);
        assertEquals(0, writes);
    }
}
