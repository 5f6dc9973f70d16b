/*
 * Maps the one-byte code of an application answer to a named type, and records whether that code
 * counts as an acknowledgment (0x00, 0x01) or a rejection (0x80 and up). getByValue decodes a
 * received code and getValue gives the code to write.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum AnswerType {
	ACK(0x00, true),								                    
	ACK_DEPRECATED_WITH_STATUS_INFO(0x01, true),	    
	NAK(0x80, false),								                    
	NAK_BUSY(0x81, false),							                    
	NAK_OUT_OF_MEMORY(0x82, false),					            
	NAK_PEER_UNKNOWN(0x84, false),					            
	NAK_INVALID_CHANNEL(0x85, false);	
	
	private final byte value;
	private final boolean acknowledgment;
	
	private AnswerType(int value, boolean acknowledgment) {
		this.value = (byte) value;
		this.acknowledgment = acknowledgment;
	}

	public static AnswerType getByValue(int value) throws InvalidEnumValueException{
		// The mask clears bits 0x70 before comparing with the signed constants, so the signed byte
		// 0x91 reduces to 0x81 and matches NAK_BUSY.
		byte bitMask = (byte)0x8F;
		for (AnswerType contentType : AnswerType.values()) {
			if (contentType.getValue() == (value&bitMask)) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Answer Type");
	}

	public byte getValue() {
		return value;
	}

	public boolean isAcknowledgment() {
		return acknowledgment;
	}
}
