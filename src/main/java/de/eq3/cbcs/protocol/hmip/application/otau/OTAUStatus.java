/*
 * Holds the answer carried by an UPDATE_STATUS frame: the sub type being answered, the status
 * code, and the image address the receiver expects next. It is built either from values or from a
 * frame payload, and getSerialData writes the same three values back out.
 */
package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

public class OTAUStatus {

    private OTAUFrameType answerToFrameType;
    private OTAUFrameAnswerStatusType statusType;
    private int expectedImageDataAddress;

    public OTAUStatus(OTAUFrameType answerToFrame,OTAUFrameAnswerStatusType status) {
	this.answerToFrameType = answerToFrame;
	this.statusType = status;
    }

    /**
     * Expects the whole frame payload with the type byte at index 0, so reading starts at index 1.
     * Unknown type or status codes throw InvalidEnumValueException.
     */
    public OTAUStatus(byte[] serialData) throws InvalidParameterLengthException, InvalidEnumValueException {
	if(serialData.length < 3) throw new InvalidParameterLengthException("the serial data of this otau answer musst be at leest 2 byte");
	int index = 1;
	answerToFrameType = OTAUFrameType.getByValue(serialData[index++] & 0xff);
	statusType = OTAUFrameAnswerStatusType.getByValue(serialData[index++] & 0xff);
	// The 24-bit address is read only when all three of its bytes are present; shorter input
	// leaves it at 0.
	if(serialData.length >= 6)
	    expectedImageDataAddress = ((serialData[index++] & 0xff) << 16)
		    + ((serialData[index++] & 0xff) << 8)
		    + (serialData[index++] & 0xff);
    }

    public int getExpectedImageDataAddress() {
	return expectedImageDataAddress;
    }

    public void setExpectedImageDataAddress(int expectedSequensNumber) {
	this.expectedImageDataAddress = expectedSequensNumber;
    }

    public OTAUFrameType getAnswerToFrameType() {
	return answerToFrameType;
    }

    public OTAUFrameAnswerStatusType getStatusType() {
	return statusType;
    }

    /**
     * Always returns five bytes, including the address even when it is zero. The frame's type byte
     * is not included; OTAUFrame writes it before these.
     */
    public byte[] getSerialData() {
	byte[] serialData = new byte[5];
	serialData[0] = answerToFrameType.getValue();
	serialData[1] = statusType.getValue();
	serialData[2] = (byte) ((expectedImageDataAddress >> 16) & 0xff);
	serialData[3] = (byte) ((expectedImageDataAddress >> 8) & 0xff);
	serialData[4] = (byte) ((expectedImageDataAddress >> 0) & 0xff);
	return serialData;
    }
}
