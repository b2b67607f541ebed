/*
 * Callbacks a transport uses to report state changes, received bytes and errors, naming itself as
 * sender.
 */
package ch.sysatec.kart.comm.transport;

import java.nio.ByteBuffer;

/**
 * The generic interface for transport listeners
 */
public interface TransportListener {
	void stateChangeIndication(Transport transport, TransportState state);
	/**
	 * RfCommTransport calls this from its reader thread, with a flipped buffer holding one read's
	 * bytes.
	 */
	void dataIndication(Transport transport, ByteBuffer data);
	void errorIndication(Transport transport, String error);
}
