package ch.sysatec.kart.comm.transport;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.nio.ByteBuffer;

/**
 *  Defines the generic interface for kart transport implementations
 */
public interface Transport {
	// Transport control
	void connect(String connectionString) throws Exception;
	/**
	 * RfCommTransport casts the entity to RfCommDiscoveryEntity, so pass one whose
	 * getTransportImplementation names the transport.
	 */
	void connect(DiscoveryEntity entity) throws Exception;
	boolean isConnected();
	void disconnect();
	void setListener(TransportListener listener);

	// Transport communication
	boolean write(ByteBuffer data);
}
