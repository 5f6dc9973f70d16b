/*
 * Models an OTAU application frame as a set of fields. setPayload fills them from received bytes,
 * and generatePayload writes them back out. The first payload byte carries the sub type in its low
 * nibble and a pause flag in bit 0x10. The sub type then decides which other fields are read or
 * written, and getFrameType maps it onto the wider frame type. Status answers are handed to
 * OTAUStatus, which parses and serializes its own bytes.
 */
package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Encapsulates a HomematicIP OTAU (Over The Air Update) frame.
 *
 */

public class OTAUFrame extends MacFrame {
    /**
     * Sub type that selects the payload layout. getFrameType and generatePayload switch on it, so
     * it must be set by setPayload or setOTAUFrameType before either is called, or the switch
     * throws NullPointerException.
     */
    private OTAUFrameType otauFrameType;
    /**
     * Sent in 20 bits: the low nibble of the first byte after the type, plus two more bytes. Only
     * 0 to 0xFFFFF survives a round trip.
     */
    private int         updateFrameAddress;
    private int         manufacturerCode;
    private int         deviceType;
    private int         dataSize;
    /**
     * Sent as the high nibble in data, continue and end frames, so only 0 to 15 survives there.
     */
    private int         updateId;
    private int         firmwareVersionMajor;
    private int         firmwareVersionMinor;
    private int         firmwareVersionPatch;
    /**
     * Kept for callers only; neither setPayload nor generatePayload reads or writes it.
     */
    private ListenerMode listenerMode;
    private byte[]              imageMac;
    private ByteBuffer          updateData;
    private OTAUStatus          answer;
    private boolean pause;

    /**
     * Constructor.
     *
     * @param header {@link ApplicationHeader} the header of this Application frame.
     */
    public OTAUFrame(ApplicationHeader header) {
	super(header);
    }

    public boolean isPause() {
	return pause;
    }

    public void setPause(boolean pause) {
	this.pause = pause;
    }

    public ByteBuffer getUpdateData() {
	return updateData;
    }

    public void setUpdateData(ByteBuffer updateData) {
	this.updateData = updateData;
    }

    public OTAUFrameType getOTAUFrameType() {
	return otauFrameType;
    }

    public void setOTAUFrameType(OTAUFrameType otauFrameType) {
	this.otauFrameType = otauFrameType;
    }

    public int getUpdateFrameAddress() {
	return updateFrameAddress;
    }

    public void setUpdateFrameAddress(int updateFrameAddress) {
	this.updateFrameAddress = updateFrameAddress;
    }

    public int getManufacturerCode() {
	return manufacturerCode;
    }

    public void setManufacturerCode(int manufacturerCode) {
	this.manufacturerCode = manufacturerCode;
    }

    public int getDeviceType() {
	return deviceType;
    }

    public void setDeviceType(int deviceType) {
	this.deviceType = deviceType;
    }

    public int getDataSize() {
	return dataSize;
    }

    public void setDataSize(int firmwareSize) {
	this.dataSize = firmwareSize;
    }

    public int getUpdateId() {
	return updateId;
    }

    public void setUpdateId(int updateId) {
	this.updateId = updateId;
    }

    public int getFirmwareVersionMajor() {
	return firmwareVersionMajor;
    }

    public void setFirmwareVersionMajor(int firmwareVersionMajor) {
	this.firmwareVersionMajor = firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
	return firmwareVersionMinor;
    }

    public void setFirmwareVersionMinor(int firmwareVersionMinor) {
	this.firmwareVersionMinor = firmwareVersionMinor;
    }

    public int getFirmwareVersionPatch() {
	return firmwareVersionPatch;
    }

    public void setFirmwareVersionPatch(int firmwareVersionPatch) {
	this.firmwareVersionPatch = firmwareVersionPatch;
    }

    public OTAUStatus getAnswer() {
	return answer;
    }

    public void setAnswer(OTAUStatus answer) {
	this.answer = answer;
    }

    public byte[] getImageMac() {
	return imageMac;
    }

    public void setImageMac(byte[] imageMac) {
	this.imageMac = imageMac;
    }

    /**
     * Decodes the payload into the fields of its sub type and leaves the fields of other sub types
     * as they were. Any read past the end of the array raises IndexOutOfBoundsException, which is
     * rethrown as InvalidParameterLengthException. An unknown low nibble throws
     * InvalidEnumValueException from OTAUFrameType.getByValue.
     */
    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
	try {
	    int index = 0;
	    otauFrameType = OTAUFrameType.getByValue(payload[index] & 0x0F);
	    // The post-increment here moves index past the type byte, so each case below starts at the
	    // first data byte.
	    if((payload[index++] & 0x10) != 0)
		pause = true;
	    else
		pause = false;

	    switch (otauFrameType) {
		case UNSOLICITED:
		    break;
		case UPDATE_INIT:
		    // UPDATE_INIT is big-endian: 2 bytes manufacturer code, 4 bytes device type, 3 version
		    // bytes, 4 bytes data size and 1 byte update id, 15 bytes in all with the type byte.
		    manufacturerCode = ((payload[index++] & 0xff) << 8) | (payload[index++] & 0xff);
		    deviceType = ((payload[index++] & 0xff) << 24) | ((payload[index++] & 0xff) << 16)
					| ((payload[index++] & 0xff) << 8) | (payload[index++] & 0xff);
		    firmwareVersionMajor = payload[index++] & 0xff;
		    firmwareVersionMinor = payload[index++] & 0xff;
		    firmwareVersionPatch = payload[index++] & 0xff;
		    // Example: bytes 00 01 00 00 give dataSize 0x00010000, which is 65536.
		    dataSize = ((payload[index++] & 0xff) << 24) | ((payload[index++] & 0xff) << 16)
					| ((payload[index++] & 0xff) << 8) | (payload[index++] & 0xff);
		    updateId = payload[index++] & 0x0F;
		    break;
		case UPDATE_DATA:
		    // The id is read without advancing index, because the same byte also holds the top
		    // address nibble. Example: bytes 3A 12 34 give updateId 3 and updateFrameAddress
		    // 0x0A1234.
		    updateId = (payload[index] & 0xF0) >> 4;
		    updateFrameAddress = ((payload[index++] & 0x0f) << 16) | ((payload[index++] & 0xff) << 8)
					| (payload[index++] & 0xff);
		    // Everything after the three header bytes is image data. The buffer is sized to
		    // exactly that remainder, so a frame with no image bytes yields an empty buffer.
		    updateData = ByteBuffer.allocate(payload.length - index);
		    updateData.put(payload, index, payload.length - index);
		    break;
		case UPDATE_DO:
		    imageMac = ByteArrayUtils.readToEnd(payload, index);
		    break;
		case UPDATE_STATUS:
		    // The whole payload is passed, type byte included; OTAUStatus starts reading at index
		    // 1 to skip it.
		    answer = new OTAUStatus(payload);
		    break;
		case UPDATE_CONTINUE:
		    updateId = (payload[index] & 0xF0) >> 4;
		    updateFrameAddress = ((payload[index++] & 0x0f) << 16) | ((payload[index++] & 0xff) << 8)
					| (payload[index++] & 0xff);
		    break;
		case UPDATE_END:
		    updateId = (payload[index] & 0xF0) >> 4;
		    break;
		default:
		    break;
	    }

	} catch (IndexOutOfBoundsException ex) {
	    throw new InvalidParameterLengthException("Otau frame has invalid payload length", ex);
	}

    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
	return ByteArrayUtils.getUsedData(generatePayload());
    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
	// The payload is appended after the header's raw bytes, so a header must be set and its buffer
	// must have room, or put throws BufferOverflowException.
	ByteBuffer bb = this.getHeader().getRawHeaderData();
	byte[] payload = ByteArrayUtils.getUsedData(generatePayload());
	bb.put(payload);
	return bb;
    }

    /**
     * UNSOLICITED has no entry of its own, so it falls through to the generic HMIP_APP_OTAU type.
     */
    @Override
    public HomeMaticIPFrameType getFrameType() {
	switch (otauFrameType) {
	    case UPDATE_INIT:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_INIT;
	    case UPDATE_DATA:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA;
	    case UPDATE_DO:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DO;
	    case UPDATE_STATUS:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_STATUS;
	    case UPDATE_CONTINUE:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_CONTINUE;
	    case UPDATE_END:
		return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_END;
	    default:
		return HomeMaticIPFrameType.HMIP_APP_OTAU;
	}
    }

    /**
     * Writes the fields in the same order setPayload reads them, into a fixed 50-byte buffer. put
     * throws BufferOverflowException if the content, such as a long image in UPDATE_DATA, does not
     * fit. The buffer is returned unflipped, so its position equals the encoded length.
     */
    protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
	ByteBuffer data = ByteBuffer.allocate(50);
	// Example: a paused UPDATE_DATA frame begins with 0x01 | 0x10 = 0x11.
	if( this.isPause() ) data.put((byte) (this.otauFrameType.getValue() | 0x10));
	else data.put(otauFrameType.getValue());
	switch (otauFrameType) {
	    case UNSOLICITED:
		break;
	    case UPDATE_INIT:
		data.put((byte) (manufacturerCode >> 8 & 0xFF));
		data.put((byte) (manufacturerCode & 0xFF));
		data.put((byte) (deviceType >> 24 & 0xFF));
		data.put((byte) (deviceType >> 16 & 0xFF));
		data.put((byte) (deviceType >> 8 & 0xFF));
		data.put((byte) (deviceType >> 0 & 0xFF));

		data.put((byte) (firmwareVersionMajor & 0xFF));
		data.put((byte) (firmwareVersionMinor & 0xFF));
		data.put((byte) (firmwareVersionPatch & 0xFF));
		data.put((byte) (dataSize >> 24 & 0xFF));
		data.put((byte) (dataSize >> 16 & 0xFF));
		data.put((byte) (dataSize >> 8 & 0xFF));
		data.put((byte) (dataSize >> 0 & 0xFF));
		data.put((byte) (updateId & 0xFF));
		break;
	    case UPDATE_DATA:
		// Packs the id into the high nibble and address bits 16 to 19 into the low nibble, the
		// reverse of setPayload. updateId 3 with address 0x0A1234 gives 3A 12 34.
		data.put((byte) ((updateId << 4) & 0xF0 | (updateFrameAddress >> 16) & 0x0F));
		data.put((byte) ((updateFrameAddress >> 8) & 0xff));
		data.put((byte) ((updateFrameAddress >> 0) & 0xff));
		// A rewound duplicate copies the image from its start without moving updateData's own
		// position, which setPayload leaves at the end.
		data.put((ByteBuffer) updateData.duplicate().rewind());
		break;
	    case UPDATE_DO:
		data.put(imageMac);
		break;
	    case UPDATE_STATUS:
		// Five status bytes follow the type byte. The resulting six-byte payload is the length at
		// which OTAUStatus also decodes the expected address.
		data.put(answer.getSerialData());
		break;
	    case UPDATE_CONTINUE:
		data.put((byte) ((updateId << 4) & 0xF0 | (updateFrameAddress >> 16) & 0x0F));
		data.put((byte) ((updateFrameAddress >> 8) & 0xff));
		data.put((byte) ((updateFrameAddress >> 0) & 0xff));
		break;
	    case UPDATE_END:
		// The low nibble stays zero because end frames carry no address.
		data.put((byte) ((updateId << 4) & 0xF0));
		break;
	    default:
		break;
	}
	return data;
    }

    public ListenerMode getListenerMode() {
	return listenerMode;
    }

    public void setListenerMode(ListenerMode listenerMode) {
	this.listenerMode = listenerMode;
    }

}
