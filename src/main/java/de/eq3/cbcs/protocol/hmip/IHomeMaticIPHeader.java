package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * The MAC header of a HomeMatic IP frame. <code>getSource()</code> and
 * <code>getDestination()</code> are the MAC addresses of the hop,
 * <code>getIpSource()</code> and <code>getIpDestination()</code> the addresses
 * of the end points (the same as the MAC addresses on a single hop).
 */
public interface IHomeMaticIPHeader {

	boolean isMacFragmentationControl();

	void setMacFragmentationControl(boolean macFragmentationControl);

	boolean isCyclicMessageControl();

	void setCyclicMessageControl(boolean cyclicMessageControl);

	MacSecurityControl getMacSecurityControl();

	void setMacSecurityControl(MacSecurityControl macSecurityControl);

	FrameContentType getFrameContentType();

	void setFrameContentType(FrameContentType frameContentType);

	IPAddressExtensionControl getIpAddressExtensionControl();

	void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl);

	boolean isPiggybackACK();

	void setPiggybackACK(boolean piggybackACK);

	byte getHomeMaticIPVersion();

	void setHomeMaticIPVersion(byte homeMaticIPVersion);

	byte getLocalHopLimit();

	void setLocalHopLimit(byte localHopLimit);

	boolean isMacQoSLow();

	void setMacQoSLow(boolean macQoSLow);

	byte[] getSource();

	void setSource(byte[] source);

	byte[] getDestination();

	void setDestination(byte[] destination);

	byte[] getMacSecurityNumber();

	void setMacSecurityNumber(byte[] macSecurityNumber);

	byte[] getMacIntegrityCode();

	void setMacIntegrityCode(byte[] macIntegrityCode);

	byte[] getIpSource();

	void setIPSource(byte[] ipSource);

	byte[] getIpDestination();

	void setIPDestination(byte[] ipDestination);

	byte getCyclicTelegramCounter();

	void setCyclicTelegramCounter(byte cyclicTelegramCounter);

	/**
	 * Reads the header from the start of a raw frame.
	 * 
	 * @return the index of the first byte after the header
	 */
	int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException;

	/**
	 * @return the header bytes in <code>[0, position)</code> of a buffer that is
	 *         not flipped, so that the payload can be put after them
	 */
	ByteBuffer getRawHeaderData() throws InvalidParameterLengthException;
}
