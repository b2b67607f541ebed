package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;

/**
 * Interface for all protocol implementations.
 * A protocol is used to transmit data from or to the transport layer.
 */
public interface Protocol extends TransportListener {

    /**
     * Initializes and starts the protocol.
     * From now on, the protocol instance will be informed of any
     * event related to the transport layer and inform the given
     * listener about protocol events.
     *
     * @param transport Transport instance to use by the protocol
     * @param listener Object informed of protocol events
     */
    public void initialize(Transport transport, ProtocolListener listener);

    /**
     * Disposes the protocol object.
     * After calling this method, the object will not be usable anymore.
     */
    public void dispose();

    /**
     * Tells whether the protocol is ready to be used.
     *
     * @return true if the method setRegisterValue can be called
     */
    public boolean isReady();

    /**
     * Sets the value of a remote register.
     *
     * @param register Register to change
     * @param value New register value
     */
    public void setRegisterValue(KartControlRegister register, int value);
}
