package ch.sysatec.kart.comm.protocol;

/**
 * These values are reported through ProtocolListener.stateChangeIndication.
 */
public enum ProtocolState {

    /**
     * A connection has been established to a remote entity.
     */
    Online,

    /**
     * The connection of a protocol has been lost.
     */
    Offline
}
