package ch.sysatec.kart.comm;

import ch.sysatec.kart.comm.protocol.Protocol;

/**
 * Callback for communication setup events.
 */
public interface CommunicationSetupListener {

    /**
     * Called when communication setup steps were done.
     *
     * @param protocol Communication protocol instance to control the
     *                 entity with.
     */
    public void communicationSetupSucceeded(Protocol protocol);

    /**
     * Called in case of an error during the communication setup.
     *
     * @param message Error message
     */
    public void communicationSetupFailed(String message);
}
