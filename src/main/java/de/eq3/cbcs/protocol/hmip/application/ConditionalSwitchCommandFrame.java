package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Conditional switch command: the payload of
 * {@link UnconditionalSwitchCommandFrame} followed by the decision value.
 */
public class ConditionalSwitchCommandFrame extends UnconditionalSwitchCommandFrame {

	public ConditionalSwitchCommandFrame(ApplicationHeader header) {
		super(header);
	}

	public byte getDecisionValue() {
		return getCommandValue();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND;
	}

	@Override
	protected boolean hasCommandValue() {
		return true;
	}
}
