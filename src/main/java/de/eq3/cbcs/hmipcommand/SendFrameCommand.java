package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Command for sending a {@link IHomeMaticIPFrame} via the communication adapter
 * It is important, that this is only called in the RF air listening mode (no
 * address reserved at coprocessor), since the coprocessor will reserve the
 * sending address of the frame in every mode >= 3.
 *
 *
 */
public class SendFrameCommand implements ICommand {

	/** The logger */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendFrameCommand.class);

	/** Timeout */
	public static final long COMMAND_TIMEOUT = 15 * 1000L; // 15 seconds

	/** The frame to send */
	private IHomeMaticIPFrame frame;

	/** The sending mode */
	private final ListenerMode sendMode;

	/** Flag of we expect an answer frame (used to determine frame type to be sent, */
	private final boolean answerFrameExpected;

	/** Flag, if the coprocessor reported a successfull send */
	private boolean coproSendSucessfull = false;

	/**
	 * Flag if an high level  acknowledgment was receied (e.g. for configuration sets, retrieves, events 
	 * An restult frame, e.g. for an thermostat information 
	 */
	private boolean applicationAckReceived = false;
	
	/**
	 * Flag indicating, if the high level response was sucesfull.  
	 */
	private boolean applicationResponseSuccessfull = false;

	
	
	/**
	 * Creates a new building command to be sent via the communication adapter
	 *
	 * @param frame
	 *            the frame to send
	 * @param sendMode
	 *            the sending mode of this frame
	 */
	public SendFrameCommand(final IHomeMaticIPFrame frame, final ListenerMode sendMode) {
		this.frame = frame;
		this.sendMode = sendMode;
		this.answerFrameExpected = true;
	}

	/**
	 * Creates a new building command to be sent via the communication adapter
	 *
	 * @param frame
	 *            the frame to send
	 * @param sendMode
	 *            the sending mode of this frame
	 * @param answerFrameExpected
	 *            if an answer frame is expected
	 */
	public SendFrameCommand(final IHomeMaticIPFrame frame, final ListenerMode sendMode,
			final boolean answerFrameExpected) {
		this.frame = frame;
		this.sendMode = sendMode;
		this.answerFrameExpected = answerFrameExpected;
	}

	/**
	 * Returns the frame to send
	 *
	 * @return the frame to send
	 */
	public IHomeMaticIPFrame getFrame() {
		return this.frame;
	}

	/**
	 * Returns the mode the frame shall be sent.
	 * 
	 * @return the frame sending mode
	 */
	public ListenerMode getSentMode() {
		return this.sendMode;
	}

	/**
	 * Returns of this command is an answer frame expected from the HM Network
	 * 
	 * @return if an answer frame is expected
	 */
	public boolean isAnwerFrameExpected() {
		return this.answerFrameExpected;
	}

	/*
	 * (kein Javadoc)
	 *
	 * @see de.eq3.cbcs.hmipcommand.ICommand#
	 * getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_PROTOCOL_FRAME;
	}

	/*
	 * (kein Javadoc)
	 *
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return COMMAND_TIMEOUT;
	}

	/**
	 * Method for retrieving the frame content as byte array without trailing
	 * zeros
	 *
	 * @return an array of bytes
	 */
	public byte[] getData() {

		try {
			return ByteArrayUtils.getUsedData(frame.getRawFrameData());

		} catch (InvalidParameterLengthException e) {
			logger.trace("The frame that should be sent contains parameter with invalid length", e); //$NON-NLS-1$

			return null;
		}

	}

	/**
	 * Mark this command as sucessfully send by copro
	 */
	public void setCoproSendSuccessfull() {
		this.coproSendSucessfull = true;
	}

	/** 
	 * Check if we received information concerning a successfull pipe to send frame. 
	 * 
	 * @return was the frame send from copro sucessfull. 
	 */
	public boolean isCoproSendSucessfull() {
		return this.coproSendSucessfull;
	}

	/**
	 * Mark, that this command received the high level acknowledgment from the remote side. 
	 * @param success if the application response was successful
	 */
	public void setApplicationReceived(boolean success) {
		this.applicationAckReceived = true;
		this.applicationResponseSuccessfull = success;
	}
	
	/**
	 * Tells, if a application layer acknowledgment was received. 
	 * @return AckArrived
	 */
	public boolean isApplicationReceived() {
		return this.applicationAckReceived;
	}
	
	/**
	 * Tells, if the application layer response was succesfull. 
	 * @return was the application response sucessfull 
	 */
	public boolean isApplicationResponseSuccessfull() {
		return this.applicationResponseSuccessfull;
	}
}
