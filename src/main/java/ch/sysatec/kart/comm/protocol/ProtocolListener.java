package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartStatusRegister;

/**
 * Callback for protocol events such as errors.
 */
public interface ProtocolListener {

    /**
     * Called when an update to a remote register value has occurred.
     *
     * @param protocol Protocol for which the value change happened
     * @param register Concerned register
     * @param value New register value
     */
    public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value);

    /**
     * Called when the state of a protocol changes.
     * Useful to know when a protocol has been connected with a remote entity,
     * for example.
     *
     * @param protocol Protocol for which the state has changed
     * @param state New protocol state
     */
    public void stateChangeIndication(Protocol protocol, ProtocolState state);

    /**
     * Called in case of an error during the exchanges with an entity.
     * When this callback has been called, the protocol instance should
     * be disposed.
     *
     * @param protocol Protocol instance that encountered an error
     * @param message Error description
     */
    public void errorIndication(Protocol protocol, String message);
}
