package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * Command for sending a inclusion accept frame with key frame 
 *
 *
 */
public class SendInclusionAcceptWithLocalKey implements ICommand {

	/** The received inclusion request frame */
	private final DeviceInclusionRequestFrame inclusionRequest;

	/** The new reserved device address */
	private final byte[] newDeviceAddress;

	/** The new reserved local encryptionkey */
	private final byte[] localKey;
	
	/** The new Sequence Number, the device shall use for encoding */
	private final int sequenceNumber;

	/**
	 * Command to use for sending the inclusion accept data. 
	 *
	 * @param inclusionRequest
	 *            the incoming inclusion frame
	 * @param jdAddr
	 *            the responding jetzt device address.
	 * @param localKey 
	 * 				the local key to  be sent to a device
	 * @param sequenceNumber the sequencenumber, the new device shall use for encryption
	 */
	public SendInclusionAcceptWithLocalKey(final DeviceInclusionRequestFrame inclusionRequest, final byte[] jdAddr, final byte[] localKey,
			int sequenceNumber) {
		this.inclusionRequest = inclusionRequest;
		this.newDeviceAddress = jdAddr;
		this.localKey = localKey;
		this.sequenceNumber = sequenceNumber;
	}

	/*
	 * (kein Javadoc)
	 *
	 * @see
	 * de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType
	 * ()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 3 * 5 * 1000L; // 15 seconds
	}

	/**
	 * Returns the incoming frame that contains the inclusion request
	 * @return the incoming inclusion frame
	 */
	public DeviceInclusionRequestFrame getInclusionRequest() {
		return inclusionRequest;
	}

	/**
	 * Returns the reserved new jetzt device address
	 * @return reserved device address
	 */
	public byte[] getNewDeviceAddress() {
		return newDeviceAddress;
	}

	/** 
	 * Returns the local key as sequence of bytes  
	 * @return new Key to be used for encrypting frames from/to new devices
	 */
	public byte[] getLocalKey() {
		return localKey;
	}

	/**
	 * Returns the message counter the new device shall use to encode outgoing frames
	 * 
	 * @return next new counter for outgoing frames
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	
	
}
