package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothDevice;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * The link between the transport and the discovery - class transporting the bluetooth entity
 */
public final class RfCommDiscoveryEntity implements DiscoveryEntity {
	private final String deviceName; // The device name is found thanks to the device object
	private final String deviceAddress; // The device address is found thanks to the device object


	/**
	 * The construction, thanks to the BluetoothDevice object, we can define the device's name and address
	 * @param device The object, that is used for the bluetooth connection
	 */
	public RfCommDiscoveryEntity(BluetoothDevice device){
		deviceAddress = device.getAddress();
		// The name may be null; the discovery filter skips such devices, but this constructor
		// keeps whatever it gets.
		deviceName = device.getName();
	}


	/// <summary> Getter: returns the device address </summary>
	String getDeviceAddress(){
		// Package-private; RfCommTransport.connect uses it as the connection string.
		return deviceAddress;
	}


	/// <summary> Returns the (User friendly) name of the entity </summary>
	@Override
	public String getFriendlyName(){
		return deviceName;
	}

	/// <summary> Returns the description of the entity </summary>
	@Override
	public String getDescription(){
		return "Bluetooth " + deviceAddress;
	}

	/// <summary> Returns the unique identifier of the entity </summary>
	@Override
	public String getUuid(){
		// Example: address 00:11:22:33:44:55 gives "RFCOM:00:11:22:33:44:55", so two entities for
		// one device share an id.
		return "RFCOM:" + deviceAddress;
	}


	/// <summary> Returns the (backend) transport implementation for this entity </summary>
	@Override
	public Class<? extends Transport> getTransportImplementation(){
		// RfCommTransport.connect(entity) relies on this to cast the entity back.
		return RfCommTransport.class;
	}

	/// <summary> Returns the possible protocol implementations for this transport entity </summary>
	@Override
	public List<Class<? extends Protocol>> getSupportedProtocols(){
		// A new list on each call, so callers may change it.
		List<Class<? extends Protocol>> protocols = new ArrayList<>(1);
		protocols.add(KartV1Protocol.class);
		return protocols;
	}


	/**
	 * Defines if two entities are the same or not
	 * @param other Other entity to be compared with
	 * @return Boolean - return TRUE if the entities are the same
	 */
	@Override
	public boolean equals(DiscoveryEntity other){
		// If the two objects have different classes, or that the device addresses are different, false is returned
		return (this.getClass() == other.getClass()) && deviceAddress.equals(((RfCommDiscoveryEntity)other).deviceAddress);
	}


}
