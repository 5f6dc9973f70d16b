package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * Command for sending a frame within the OTAU interval of the coprocessor. Can only be sent while the coprocessor
 * waits for the OTAU remote device discovery.
 *
 */
public class SendFrameOnOtauIntervalCommand extends SendFrameCommand {

	/** Flag if a new OTAU interval shall be started instead of extending the current one */
	private final boolean startNewInterval;

	/**
	 * @param frame
	 *            the frame to send
	 * @param sendMode
	 *            the sending mode of this frame
	 * @param startNewInterval
	 *            if a new OTAU interval shall be started
	 */
	public SendFrameOnOtauIntervalCommand(final IHomeMaticIPFrame frame, final ListenerMode sendMode,
			final boolean startNewInterval) {
		super(frame, sendMode);
		this.startNewInterval = startNewInterval;
	}

	/**
	 * Returns if a new OTAU interval shall be started
	 *
	 * @return true to start a new interval, false to extend the current one
	 */
	public boolean isStartNewInterval() {
		return this.startNewInterval;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL;
	}
}
