package ch.sysatec.kart.comm.transport;

/**
 * Description of the different transport state
 */
public enum TransportState {
	Idle, // The transport is not connected (not listening/idle)
	Connected, // The transport is connected and ready
	/**
	 * Also set after an explicit disconnect in RfCommTransport.
	 */
	ConnectionLost // The connection of the transport was lost
}
