/*
 * Checks that UiThreadProtocolListenerWrapper and UiThreadDiscoveryListenerWrapper take calls made
 * on a background thread and deliver them to their listeners on the main looper, in call order.
 * Each listener records its event through receive, tagged with the thread it ran on.
 */
package ch.sysatec.kart.comm;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.discovery.UiThreadDiscoveryListenerWrapper;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.UiThreadProtocolListenerWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiThreadWrappersTest {

    private final List<String> received = new ArrayList<>();

    private void receive(String event) {
        // The tag is main only when this runs on the main looper's thread, so an event delivered
        // directly on the background thread would show up as other.
        received.add((Looper.getMainLooper().isCurrentThread() ? "main " : "other ") + event);
    }

    @Test
    public void eventsFromAnotherThreadReachTheListenerOnTheMainThread() throws Exception {
        UiThreadProtocolListenerWrapper protocolWrapper = new UiThreadProtocolListenerWrapper();
        protocolWrapper.setListener(new ProtocolListener() {
            public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
                receive(register + "=" + value);
            }
            public void stateChangeIndication(Protocol protocol, ProtocolState state) {
                receive(state.toString());
            }
            public void errorIndication(Protocol protocol, String message) {
                receive(message);
            }
        });
        UiThreadDiscoveryListenerWrapper discoveryWrapper = new UiThreadDiscoveryListenerWrapper();
        discoveryWrapper.setListener(new DiscoveryListener() {
            public void entityFoundIndication(Discovery discovery, DiscoveryEntity entity) {
                receive("found " + entity);
            }
            public void errorIndication(Discovery discovery, String message) {
                receive(message);
            }
        });

        // The null protocol, discovery and entity are passed on unchanged; the null entity shows
        // up as the text found null.
        Thread other = new Thread(() -> {
            protocolWrapper.registerValueIndication(null, KartStatusRegister.BatteryVoltageLevel, 5);
            protocolWrapper.stateChangeIndication(null, ProtocolState.Offline);
            protocolWrapper.errorIndication(null, "protocol error");
            discoveryWrapper.entityFoundIndication(null, null);
            discoveryWrapper.errorIndication(null, "discovery error");
        });
        other.start();
        other.join();
        // The thread has finished, yet nothing has arrived, so the wrappers post events rather
        // than calling the listener on the caller's thread.
        assertTrue(received.isEmpty());

        // Running the main looper's queue delivers all five events in the order they were posted,
        // each on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("main BatteryVoltageLevel=5", "main Offline", "main protocol error",
                "main found null", "main discovery error"), received);
    }
}
