package ch.sysatec.kart.comm.protocol.kartv1;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.UiThreadProtocolListenerWrapper;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportState;

import java.nio.ByteBuffer;

/**
 * Implementation of KartV1
 */
public final class KartV1Protocol implements Protocol {
	/****************************************************************************************************************************************
	 * Initialization & disposing
	 ****************************************************************************************************************************************/
	@Override
	public void initialize(Transport transport, ProtocolListener protocolListener) {
		this.transport = transport;
		// Listener calls go through the wrapper, which delivers them on the UI thread.
		this.listener = new UiThreadProtocolListenerWrapper();
		this.listener.setListener(protocolListener);
		// A connected transport starts the protocol Online without a notification: Kart reports
		// the connection itself, and a later transport loss is reported as Offline.
		if (transport.isConnected()) state = ProtocolState.Online;
	}

	@Override
	public void dispose() {
		if (transport == null) return; // Already disposed
		transport.disconnect(); // Asks the transport to disconnect
		// Clearing the transport makes isReady false, stops setRegisterValue from sending and
		// makes later indications fail the identity checks.
		transport = null;
		listener.setListener(null); // Set listener to null to not receive further notifications
	}

	@Override
	public boolean isReady() {
		return transport != null && transport.isConnected();
	}



	/****************************************************************************************************************************************
	 * Interaction with the kart
	 ****************************************************************************************************************************************/
	@Override
	public void setRegisterValue(KartControlRegister register, int value) {
		if (transport == null) return; // No transport, nothing is sent
		// Example: value 300 (0x012C) to address 0x01 gives 55 01 01 2C AA. ByteBuffer is
		// big-endian by default, and only the low 16 bits of value are kept.
		final ByteBuffer buffer = ByteBuffer.allocate(5); // SoF:UINT8 + address:UINT8 + value:UINT16 + EoF:UINT8
			buffer.put((byte) 0x55); // Write SoF
			buffer.put((byte) register.getAddress()); // Write address
			buffer.putShort((short) value); // Write value
			buffer.put((byte) 0xAA); // Write EoF
		// The buffer is not flipped here. Transport.write flips it, so it must arrive with its
		// position at the end of the frame.
		transport.write(buffer);
	}




	/****************************************************************************************************************************************
	 * Framing & Parsing
	 ****************************************************************************************************************************************/
	// Framing state network
	private static enum DissectionState {
		SoF,     /* Normal state, will move into Address when receiving the SoF (0x55) */
		Address, /* Will move into Data after having read the one byte frame address */
		Data,    /* Will move into DataLow after having read the payload's high byte */
		DataLow, /* Will move into EoF after having read the payload's low byte */
		EoF      /* Will move back into SoF state after reading the EoF byte */
	};

	// Framing properties
	private DissectionState readState = DissectionState.SoF; // Current dissection state
	private byte actualDissectionAddress; // Current address being dissected
	private short actualDissectionValue; // Current value being dissected

	@Override
	public void dataIndication(Transport transport, ByteBuffer buffer) {
		while (buffer.hasRemaining()) { // For all received bytes
			switch (readState) {
				case SoF: // Casts the byte to an int to process it
					// Bytes outside a frame are skipped until a 0x55 appears.
					if ((buffer.get() & 0xFF) == 0x55) readState = DissectionState.Address; // If SoF, move to next state
					break;
				case Address:
					// The address is kept as a signed byte, so 0x80 to 0xFF reach fromAddress as
					// negative values.
					actualDissectionAddress = buffer.get(); // Reads the address UINT8 as a SIGNED BYTE
					readState = DissectionState.Data; // Move to next state
					break;
				// The value is read a byte at a time, so it may be split across buffers.
				case Data:
					// Big-endian; raw values above 0x7FFF come out negative, e.g. 0xFFFF as -1.
					actualDissectionValue = (short) (buffer.get() << 8); // Dissects the high byte of the UINT16 into a SHORT
					readState = DissectionState.DataLow; // Moves to the next state
					break;
				case DataLow:
					actualDissectionValue |= buffer.get() & 0xFF; // Adds the low byte
					readState = DissectionState.EoF; // Moves to the next state
					break;
				case EoF:
					final byte eof = buffer.get(); // Read the EoF byte
					// A wrong EoF byte drops the frame; that byte is consumed and not rechecked as
					// a SoF.
					if(eof == (byte) 0xAA && listener != null) { // If EoF is valid, passes frame to upper layer

						// Resolve status register
						final KartStatusRegister register = KartStatusRegister.fromAddress(actualDissectionAddress);
						// Addresses with no matching status register are ignored.
						if (register != null) {
							listener.registerValueIndication(this, register, actualDissectionValue);
						}
					}
					readState = DissectionState.SoF; // Moves to SoF anyway
					break;
			}
		}
	}




	/****************************************************************************************************************************************
	 * Protocol/Transport Notifications
	 ****************************************************************************************************************************************/
	@Override
	public void stateChangeIndication(Transport transport, TransportState state) {
		// Only the current transport's events count; after dispose this.transport is null, so none
		// do.
		if (transport == this.transport) {
			// Determine the state
			ProtocolState newState;
			if (state == TransportState.Connected) newState = ProtocolState.Online; // Online
			else newState = ProtocolState.Offline; // Idle and ConnectionLost are all considered as offline

			// Notify listeners of the new state
			setState(newState);
		}
	}

	@Override
	public void errorIndication(Transport transport, String error) {
		if (transport == this.transport && listener != null)
			listener.errorIndication(this, "Transport error: " + error);
	}



	/****************************************************************************************************************************************
	 * Protocol properties
	 ****************************************************************************************************************************************/
	private Transport transport; // Transport implementation
	private UiThreadProtocolListenerWrapper listener; // Listener linked to the kart's communication

	/**
	 * This will notify the listener of the changes of its state (if there are some)
	 * @param state The new protocol state
	 */
	private void setState(ProtocolState state) {
		if (this.state == state) return; // If state is the same, do nothing
		this.state = state; // Update our new state
		listener.stateChangeIndication(this, this.state); // Notify listeners (in UI thread) about the new state
	}

	private ProtocolState state = ProtocolState.Offline; // Initial state of the protocol
}
