package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Level command: the payload of {@link UnconditionalSwitchCommandFrame}
 * followed by the level.
 */
public class LevelCommandFrame extends UnconditionalSwitchCommandFrame {

	public LevelCommandFrame(ApplicationHeader header) {
		super(header);
	}

	public byte getLevel() {
		return getCommandValue();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND;
	}

	@Override
	protected boolean hasCommandValue() {
		return true;
	}
}
