package ch.sysatec.kart.comm;

import android.content.Context;
import android.os.AsyncTask;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.discovery.UiThreadDiscoveryListenerWrapper;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscovery;

import java.util.LinkedList;
import java.util.List;

/**
 * Provide methods to discover and connect entities.
 */
public final class CommunicationSetup {

    /**
     * Start a discovery process.
     * After calling this method, different discoveries of the
     * framework will perform a lookup of their own for entities.
     * The discovery listener will be informed about any entity found.
     * Only one discovery can take place at the same time.
     * Therefore, the discovery must have been stopped before
     * starting a new one.
     *
     * @param discoveryListener Object informed about discovery progress
     * @param context Application context
     * @return true if the discovery process was started
     */
    public static boolean startDiscovery(DiscoveryListener discoveryListener, Context context) {
        // A null listener is rejected without any callback, since there is nowhere to report the
        // failure.
        if (null == discoveryListener) {
            return false;
        } else if (discoveryInProgress) {
            discoveryListener.errorIndication(null, "Can not start discovery until a running has stopped.");
            return false;
        }

        // Implementations are registered on the first start only and kept for later calls. The
        // list is never emptied.
        if (discoveries.isEmpty()) {
            // register known discovery implementations
            discoveries.add(new RfCommDiscovery());
        }

        // Discoveries report through the wrapper, which hands their events on to the main thread.
        final UiThreadDiscoveryListenerWrapper uiThreadListener = new UiThreadDiscoveryListenerWrapper();
        uiThreadListener.setListener(discoveryListener);

        // Discoveries are started in registration order. The first one that fails reports its own
        // class name and ends the call, and the flag stays false so a new start is accepted.
        for (final Discovery discovery : discoveries) {
            if (!discovery.startDiscovery(uiThreadListener, context)) {
                final String msg = String.format("Could not start discovery %s !", discovery.getClass().getSimpleName());
                discoveryListener.errorIndication(discovery, msg);
                discoveryInProgress = false;
                return false;
            }
        }

        // This is set only after every discovery has started, so stopDiscovery does nothing after
        // a failed start.
        discoveryInProgress = true;
        return true;
    }

    /**
     * Stops the pending discovery if there is any.
     * Use it to stop the discoveries when you found the entity you wanted.
     */
    public static void stopDiscovery() {

        if (!discoveryInProgress) {
            return;
        }

        for (final Discovery discovery : discoveries) {
            discovery.stopDiscovery();
        }
        discoveryInProgress = false;
    }

    /**
     * Establish communication with a found entity.
     *
     * @param entity Entity to communicate with. It has to be one of those given by the discovery process.
     * @param protocolListener Object informed of protocol events
     * @param setupListener Object informed when setup is complete
     */
    public static void connect(DiscoveryEntity entity, ProtocolListener protocolListener,
                               CommunicationSetupListener setupListener) {
        // Without a setup listener no failure can be reported, so the call returns silently.
        if (setupListener == null) {
            return;
        } else if (protocolListener == null) {
            setupListener.communicationSetupFailed("Missing protocol listener!");
            return;
        } else if (entity.getTransportImplementation() == null) {
            setupListener.communicationSetupFailed("Entity does not define a transport!");
            return;
        } else if (entity.getSupportedProtocols().isEmpty()) {
            setupListener.communicationSetupFailed("Entity does not support any protocol!");
            return;
        }

        // The setup steps run in doInBackground on a worker thread. Failures and success reach the
        // setup listener on the main thread through onProgressUpdate and onPostExecute.
        new AsyncTask<Object, String, Object[]>() {
            // This is assigned in doInBackground before any publishProgress or non-null result, so
            // both callbacks always see it set.
            CommunicationSetupListener asyncCommunicationSetupListener;

            @Override
            protected Object[] doInBackground(Object... input) {

                final DiscoveryEntity entity = (DiscoveryEntity)input[0];
                final ProtocolListener protocolListener = (ProtocolListener)input[1];
                asyncCommunicationSetupListener = (CommunicationSetupListener)input[2];
                // The index is always 0 from execute below, so the first supported protocol is
                // used. The list was checked to be non-empty before starting.
                final int protocolIndex = (Integer)input[3];

                // instantiate the transport
                final Transport transport;
                try {
                    transport = entity.getTransportImplementation().newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Each failure publishes exactly one message and returns null. The listener
                    // therefore gets a single communicationSetupFailed call, and onPostExecute
                    // does nothing.
                    publishProgress(e.getMessage());
                    return null;
                }

                // connect the transport
                try {
                    transport.connect(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(e.getMessage());
                    return null;
                }

                // instantiate the protocol
                Protocol protocol;
                try {
                    protocol = entity.getSupportedProtocols().get(protocolIndex).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress("Unable to create a protocol instance!");
                    // The transport is already connected at this point, so it is disconnected
                    // before giving up.
                    transport.disconnect();
                    return null;
                }

                // The element order must match the casts in onPostExecute: protocol, transport,
                // listener.
                return new Object[] {protocol, transport, protocolListener};
            }

            @Override
            protected void onProgressUpdate(String... messages) {
                asyncCommunicationSetupListener.communicationSetupFailed(messages[0]);
            }

            @Override
            protected void onPostExecute(Object[] setupObjects) {
                if (setupObjects != null) {
                    Protocol protocol = (Protocol)setupObjects[0];
                    Transport transport = (Transport)setupObjects[1];
                    ProtocolListener protocolListener = (ProtocolListener)setupObjects[2];
                    // The protocol becomes the transport listener before it is initialized, so it
                    // is wired to the transport when it starts.
                    transport.setListener(protocol);
                    protocol.initialize(transport, protocolListener);
                    asyncCommunicationSetupListener.communicationSetupSucceeded(protocol);
                }
            }

        }.execute(entity, protocolListener, setupListener, 0);
    }

    private static final List<Discovery> discoveries = new LinkedList<>();
    private static boolean discoveryInProgress = false;
}
