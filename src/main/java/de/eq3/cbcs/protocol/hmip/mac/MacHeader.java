/*
 * Decodes a MAC frame header from bytes and encodes it back. parseBytes walks the input with a
 * running index through several parts in order: three flag bytes, a 3-byte source, a 3-byte
 * destination, optional security fields, optional extended IP addresses chosen by the address
 * extension control, and an optional cyclic counter. It returns how many bytes it consumed.
 * getRawHeaderData packs the flag bytes and addresses into a ByteBuffer. The flags decide which
 * variable-length parts exist, so they must be set before serialising and are read first when
 * parsing.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

public class MacHeader implements IHomeMaticIPHeader {
	/**
	 * Each multicast destination is 3 bytes long, the same size that parseBytes reads for
	 * macDestination and getRawHeaderData checks for it.
	 */
	public static final byte[] MULTICAST_ADDRESS_ALL_DEVICES = { (byte) 0xf0, (byte) 0x00, (byte) 0x01 };
	public static final byte[] MULTICAST_ADDRESS_ALL_ROUTERS = { (byte) 0xf0, (byte) 0x00, (byte) 0x02 };
	public static final byte[] MULTICAST_ADDRESS_ALL_ACCESS_CONTROLLERS = { (byte) 0xf0, (byte) 0x00, (byte) 0x03 };
	public static final byte[] MULTICAST_ADDRESS_ALL_THERMOSTATS = { (byte) 0xf0, (byte) 0x00, (byte) 0x04 };
	public static final byte[] MULTICAST_ADDRESS_ALL_SMOKE_SENSORS = { (byte) 0xf0, (byte) 0x00, (byte) 0x05 };

	/**
	 * Masks for the first header byte: bit 7 is fragmentation, bit 6 is cyclic, bits 5-4 are the
	 * security mode, and FRAME_CONTENT_TYPE below covers bits 3-0.
	 */
	private static final byte MAC_FRAGMENTATION_CONTROL  = (byte)0x80      ;// 0x80
	private static final byte CYCLIC_MESSAGE_CONTROL     = (byte)0x40;       //     0x40
	private static final byte MAC_SECURITY_CONTROL       = (byte)0x30;

	private static final byte FRAME_CONTENT_TYPE         = (byte)0x0F;

	
	/**
	 * Masks for the second byte: bits 6-3 hold the address extension control, shifted right by 3
	 * when parsed, and bit 0 holds the piggyback ACK flag.
	 */
	private static final byte IP_ADDRESS_EXTENSION_CONTROL = (byte)0x78;
	private static final byte PIGGYBACK_ACK              = (byte)0x01;
	
	/**
	 * Masks for the third byte: bits 7-4 hold the version and bits 3-1 hold the hop limit.
	 */
	private static final byte HM_IP_VERSION              = (byte)0xf0;
	private static final byte LOCAL_HOP_LIMIT            = (byte)0x0e;
	// Bit Number 0
	private static final byte MAC_QOS                    = (byte)0x01;
	
	
	/**
	 * These defaults apply only to headers that are built rather than parsed, because parseBytes
	 * overwrites every one of these flag fields.
	 */
	private boolean macFragmentationControl      = false;
	private boolean cyclicMessageControl         = false;
	private MacSecurityControl macSecurityControl = MacSecurityControl.MAC_SECURITY_ENABLED;

	private FrameContentType frameContentType    = FrameContentType.HM_IP_APPLICATION;
	
	private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;
	private boolean piggybackACK                 = false;
	
	/**
	 * Stored unshifted. It must stay within 0-15 to fit bits 7-4, because the byte narrowing in
	 * getRawHeaderData drops anything shifted above bit 7.
	 */
	private byte homeMaticIPVersion = 8;
	/**
	 * Only three bits exist on the wire, so only 0-7 survives a round trip through
	 * getRawHeaderData and parseBytes.
	 */
	private byte localHopLimit      = 7;
	
	private boolean macQoSLow                       = false;
	/**
	 * The MAC address arrays are handled as 3 bytes. The IP address arrays may be 3, 4 or 16
	 * bytes, depending on ipAddressExtensionControl.
	 */
	private byte[] macSource                        ;
	private byte[] macDestination                   ;
	private byte[] macSecurityNumber                ;
	private byte[] macIntegrityCode                 ;
	private byte[] ipSource                         ;
	private byte[] ipDestination                    ;
	
	/**
	 * This counter is read or written only when cyclicMessageControl is set.
	 */
	private byte cyclicTelegramCounter              ;
	
	public MacHeader() {
		super();
	}
	
	/**
	 * The same array objects back both the MAC and the IP addresses, so an in-place change to one
	 * array shows in both fields until a setter or parseBytes replaces one of them.
	 */
	public MacHeader(byte[] source, byte[] destination, FrameContentType frameContentType) {
		super();
		macSource = source;
		macDestination = destination;
		ipSource = source;
		ipDestination = destination;
		this.frameContentType = frameContentType;
	}
	
	/**
	 * This is a shallow copy. Scalar and enum values are copied, but the byte arrays are shared by
	 * reference with the source header, so changing their contents affects both headers.
	 */
	public MacHeader(MacHeader header) {
		super();
		
		macFragmentationControl = header.macFragmentationControl;
		cyclicMessageControl = header.cyclicMessageControl;
		macSecurityControl = header.macSecurityControl;
		frameContentType = header.frameContentType;
		ipAddressExtensionControl = header.ipAddressExtensionControl;
		piggybackACK = header.piggybackACK;
		homeMaticIPVersion = header.homeMaticIPVersion;
		localHopLimit = header.localHopLimit;
		macQoSLow = header.macQoSLow;
		macSource = header.macSource;
		macDestination = header.macDestination;
		macSecurityNumber = header.macSecurityNumber;
		macIntegrityCode = header.macIntegrityCode;
		ipSource = header.ipSource;
		ipDestination = header.ipDestination;
		cyclicTelegramCounter = header.cyclicTelegramCounter;
	}

	@Override
	public boolean isMacFragmentationControl() {
		return macFragmentationControl;
	}

	@Override
	public void setMacFragmentationControl(boolean macFragmentationControl) {
		this.macFragmentationControl = macFragmentationControl;
	}

	@Override
	public boolean isCyclicMessageControl() {
		return cyclicMessageControl;
	}

	@Override
	public void setCyclicMessageControl(boolean cyclicMessageControl) {
		this.cyclicMessageControl = cyclicMessageControl;
	}

	@Override
	public MacSecurityControl getMacSecurityControl() {
		return macSecurityControl;
	}

	@Override
	public void setMacSecurityControl(MacSecurityControl macSecurityControl) {
		this.macSecurityControl = macSecurityControl;
	}

	@Override
	public FrameContentType getFrameContentType() {
		return frameContentType;
	}

	@Override
	public void setFrameContentType(FrameContentType frameContentType) {
		this.frameContentType = frameContentType;
	}

	@Override
	public IPAddressExtensionControl getIpAddressExtensionControl() {
		return ipAddressExtensionControl;
	}

	@Override
	public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
		this.ipAddressExtensionControl = ipAddressExtensionControl;
	}

	@Override
	public boolean isPiggybackACK() {
		return piggybackACK;
	}

	@Override
	public void setPiggybackACK(boolean piggybackACK) {
		this.piggybackACK = piggybackACK;
	}

	@Override
	public byte getHomeMaticIPVersion() {
		return homeMaticIPVersion;
	}

	@Override
	public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
		this.homeMaticIPVersion = homeMaticIPVersion;
	}

	@Override
	public byte getLocalHopLimit() {
		return localHopLimit;
	}

	@Override
	public void setLocalHopLimit(byte localHopLimit) {
		this.localHopLimit = localHopLimit;
	}

	@Override
	public boolean isMacQoSLow() {
		return macQoSLow;
	}

	@Override
	public void setMacQoSLow(boolean macQoSLow) {
		this.macQoSLow = macQoSLow;
	}

	@Override
	public byte[] getSource() {
		return macSource;
	}

	@Override
	public void setSource(byte[] source) {
		this.macSource = source;
	}

	@Override
	public byte[] getDestination() {
		return macDestination;
	}

	@Override
	public void setDestination(byte[] destination) {
		this.macDestination = destination;
	}

	@Override
	public byte[] getMacSecurityNumber() {
		return macSecurityNumber;
	}

	@Override
	public void setMacSecurityNumber(byte[] macSecurityNumber) {
		this.macSecurityNumber = macSecurityNumber;
	}

	@Override
	public byte[] getMacIntegrityCode() {
		return macIntegrityCode;
	}

	@Override
	public void setMacIntegrityCode(byte[] macIntegrityCode) {
		this.macIntegrityCode = macIntegrityCode;
	}

	@Override
	public byte[] getIpSource() {
		return ipSource;
	}

	@Override
	public void setIPSource(byte[] ipSource) {
		this.ipSource = ipSource;
	}

	@Override
	public byte[] getIpDestination() {
		return ipDestination;
	}

	@Override
	public void setIPDestination(byte[] ipDestination) {
		this.ipDestination = ipDestination;
	}

	@Override
	public byte getCyclicTelegramCounter() {
		return cyclicTelegramCounter;
	}

	@Override
	public void setCyclicTelegramCounter(byte cyclicTelegramCounter) {
		this.cyclicTelegramCounter = cyclicTelegramCounter;
	}

	/**
	 * Reads the header from the start of data and returns the offset of the first byte after it.
	 * Example: MAC_SECURITY_ENABLED with SINGLE_HOP (which has no case below) and no cyclic flag
	 * gives 3 + 3 + 3 + 4 + 4 = 17; IN_PATH would add 3 + 3 for 23. data is indexed directly from
	 * offset 0, so an array shorter than three bytes throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {

		int index = 0;
		this.macFragmentationControl = (data[index] & MAC_FRAGMENTATION_CONTROL) != 0;
		this.cyclicMessageControl = (data[index] & CYCLIC_MESSAGE_CONTROL) != 0; 
		// Bits 5-4 are masked and shifted down to a value of 0-3 before the lookup.
		this.macSecurityControl = MacSecurityControl.getByValue((data[index] & MAC_SECURITY_CONTROL) >> 4);
		this.frameContentType = FrameContentType.getByValue((data[index] & FRAME_CONTENT_TYPE));
		
		index++;
		// The mask is positive, so sign extension of the byte does not matter. For example, 0x08
		// gives (0x08 & 0x78) >> 3 = 1.
		this.ipAddressExtensionControl = IPAddressExtensionControl.getByValue((data[index] & IP_ADDRESS_EXTENSION_CONTROL) >> 3);
		this.piggybackACK = (data[index] & PIGGYBACK_ACK) != 0; 

		index++;

		// Both operands are promoted to int with sign extension, and & 0xFF clears it. A byte of
		// 0x8E therefore yields 0x80 >> 4 = 8; without the mask the result would be -8.
		this.homeMaticIPVersion = (byte) ((data[index] & HM_IP_VERSION & 0xFF)>>4);
		// For 0x8E: 0x8E & 0x0E = 0x0E, and >> 1 gives 7.
		this.localHopLimit = (byte) ((data[index] & LOCAL_HOP_LIMIT) >> 1);
		this.macQoSLow = (data[index] & MAC_QOS) != 0; 

		index++;
		
		// The source is read into both fields, so the IP source starts as the wire address; the
		// routed cases in the switch below may replace it.
		this.macSource          = ByteArrayUtils.readBytes( data, index, 3 );
		this.ipSource           = ByteArrayUtils.readBytes( data, index, 3 );

		index += 3;

		this.macDestination     = ByteArrayUtils.readBytes( data, index, 3 );
		this.ipDestination      = ByteArrayUtils.readBytes( data, index, 3 );

		index += 3;

		// The security mode sets the trailer size. MAC_SECURITY_ENABLED uses a 4-byte number plus
		// a 4-byte code, and MAC_SECURITY_ENABLED_2 uses 4 plus 8. Any other mode reads nothing,
		// and both fields then keep whatever values they held before.
		if( this.macSecurityControl == MacSecurityControl.MAC_SECURITY_ENABLED ) {
			this.macSecurityNumber        = ByteArrayUtils.readBytes( data, index, 4 );
			index += 4;
			this.macIntegrityCode         = ByteArrayUtils.readBytes( data, index, 4 );
			index += 4;
		}
		else if( this.macSecurityControl == MacSecurityControl.MAC_SECURITY_ENABLED_2 ) {
			this.macSecurityNumber        = ByteArrayUtils.readBytes( data, index, 4 );
			index += 4;
			this.macIntegrityCode         = ByteArrayUtils.readBytes( data, index, 8 );
			index += 8;
		}
		// The extended addresses follow the security fields. Each routed mode overwrites
		// ipDestination and/or ipSource with a 3-byte, 4-byte (IP4) or 16-byte (IP6) address, with
		// the destination read before the source when both appear. SINGLE_HOP and any unlisted
		// value add nothing.
		switch( ipAddressExtensionControl ) {
			case FIRST_ROUTED :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				break;
			case IN_PATH :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				this.ipSource = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				break;
			case LAST_ROUTED :
				this.ipSource = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				break;
			case FIRST_ROUTED_IP6 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 16);
				index += 16;
				break;
			case IN_PATH_TO_IP6 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 16);
				index += 16;
				this.ipSource = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				break;
			case IN_PATH_FROM_IP6 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				this.ipSource = ByteArrayUtils.readBytes( data, index, 16);
				index += 16;
				break;
			case LAST_ROUTED_IP6 :
				this.ipSource = ByteArrayUtils.readBytes( data, index, 16);
				index += 16;
				break;
			case FIRST_ROUTED_IP4 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 4 );
				index += 4;
				break;
			case IN_PATH_TO_IP4 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 4 );
				index += 4;
				this.ipSource = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				break;
			case IN_PATH_FROM_IP4 :
				this.ipDestination = ByteArrayUtils.readBytes( data, index, 3 );
				index += 3;
				this.ipSource = ByteArrayUtils.readBytes( data, index, 4 );
				index += 4;
				break;
			case LAST_ROUTED_IP4 :
				this.ipSource = ByteArrayUtils.readBytes( data, index, 4 );
				index += 4;
				break;
			default :
				break;
		}
		// The counter is read last, because its position depends on every variable part before it.
		if( this.cyclicMessageControl ) {
			this.cyclicTelegramCounter = data[ index ];
			index++;
		}
		return index;
	}

	/**
	 * Packs the flags and addresses into a new 100-byte buffer and returns it without flipping.
	 * The position therefore equals the number of bytes written, and the caller must flip the
	 * buffer before reading it. With SINGLE_HOP and no cyclic flag the position ends at 3 + 3 + 3
	 * = 9.
	 */
	@Override
	public java.nio.ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb= ByteBuffer.allocate( 100 );
		byte tempvalue = 0;
		// These use the same bit positions as the masks in parseBytes. tempvalue is reset to 0
		// before each of the three flag bytes.
		if( macFragmentationControl ) {
			tempvalue |= (byte)0x80;
		}
		if( cyclicMessageControl ) {
			tempvalue |= (byte)0x40;
		}
		
		// The compound OR narrows the int result back to byte, so only the low 8 bits of each
		// shifted value survive.
		tempvalue |= macSecurityControl.getValue() << 4;
		tempvalue |= frameContentType.getValue();
		bb.put( tempvalue );
		tempvalue = 0;
		tempvalue |= ipAddressExtensionControl.getValue() << 3;
		if( piggybackACK ) {
			tempvalue |= ( byte )0x01;
		}
		bb.put( tempvalue );
		tempvalue = 0;

		// The defaults 8 and 7 give 0x80 | 0x0E = 0x8E, which parseBytes decodes back to 8 and 7.
		tempvalue |= ( homeMaticIPVersion << 4 );
		tempvalue |= ( localHopLimit << 1 );
		
		if( macQoSLow ) {
			tempvalue |= ( byte )0x01;
		}
		bb.put( tempvalue );
		// Each address goes through validateParameterLength with its expected size and field name
		// before it is put; the MAC addresses must be 3 bytes.
		ByteArrayUtils.validateParameterLength( macSource       , 3,  "macSource" );
		bb.put( macSource );
		ByteArrayUtils.validateParameterLength( macDestination  , 3,  "macDestination" );
		bb.put( macDestination );

		// This switch uses the same cases and sizes as the one in parseBytes, and writes the
		// destination before the source.
		switch( ipAddressExtensionControl ) {
			case FIRST_ROUTED :
				ByteArrayUtils.validateParameterLength( ipDestination  , 3,  "ipDestination" );
				bb.put( ipDestination );
				break;
			case IN_PATH :
				ByteArrayUtils.validateParameterLength( ipDestination  , 3,  "ipDestination" );
				bb.put( ipDestination );
				ByteArrayUtils.validateParameterLength( ipSource  , 3,  "ipSource" );
				bb.put( ipSource );
				break;
			case LAST_ROUTED :
				ByteArrayUtils.validateParameterLength( ipSource  , 3,  "ipSource" );
				bb.put( ipSource );
				break;
			case FIRST_ROUTED_IP6 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 16,  "ipDestination" );
				bb.put( ipDestination );
				break;
			case IN_PATH_TO_IP6 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 16,  "ipDestination" );
				bb.put( ipDestination );
				ByteArrayUtils.validateParameterLength( ipSource  , 3,  "ipSource" );
				bb.put( ipSource );
				break;
			case IN_PATH_FROM_IP6 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 3,  "ipDestination" );
				bb.put( ipDestination );
				ByteArrayUtils.validateParameterLength( ipSource  , 16,  "ipSource" );
				bb.put( ipSource );
				break;
			
			case LAST_ROUTED_IP6 :
				ByteArrayUtils.validateParameterLength( ipSource  , 16,  "ipSource" );
				bb.put( ipSource );
				break;
			case FIRST_ROUTED_IP4 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 4,  "ipDestination" );
				bb.put( ipDestination );
				break;
			case IN_PATH_TO_IP4 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 4,  "ipDestination" );
				bb.put( ipDestination );
				ByteArrayUtils.validateParameterLength( ipSource  , 3,  "ipSource" );
				bb.put( ipSource );
				break;
			case IN_PATH_FROM_IP4 :
				ByteArrayUtils.validateParameterLength( ipDestination  , 3,  "ipDestination" );
				bb.put( ipDestination );
				ByteArrayUtils.validateParameterLength( ipSource  , 4,  "ipSource" );
				bb.put( ipSource );
				break;
			case LAST_ROUTED_IP4 :
				ByteArrayUtils.validateParameterLength( ipSource  , 4,  "ipSource" );
				bb.put( ipSource );
				break;
			default :
				break;
		}
		// The counter is written last, and only when the cyclic flag was set in the first byte.
		if( cyclicMessageControl ) {
			bb.put( cyclicTelegramCounter );
		}
		
		
		return bb;
	}
	
	@Override
	public String toString() {
		// Only the content type and the two MAC addresses appear, with the addresses shown as hex;
		// the IP addresses and flags are left out.
		return String.format( "MacHeader [frameContentType= %s, macSource=%s, macDestination=%s]", frameContentType, ByteArrayUtils.getHexString( macSource ), ByteArrayUtils.getHexString( macDestination ));
	}
}
