package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A device's answer to a CONFIGURATION_DATA_REQUEST. Payload after the type
 * byte: channel, serialised {@link LinkPartnerAddress}, link partner channel,
 * parameter list number, a status byte ({@link #END_REACHED} when the list
 * ends with this frame), then pairs of parameter index and value.
 */
public class ResponseConfigurationDataFrame extends ConfigurationFrame {

	private boolean endReached;

	public ResponseConfigurationDataFrame(ApplicationHeader header) {
		super(header);
		setRequestType(ConfigurationRequestType.RESPONSE_CONFIGURATION_DATA);
	}

	public boolean isEndReached() {
		return endReached;
	}

	public void setEndReached(boolean endReached) {
		this.endReached = endReached;
	}

	/**
	 * @return the index of the last parameter in this frame, 0 if there is none
	 */
	public byte getLastParameterId() {
		List<ConfigurationData> parameters = getConfigurationParameters();
		return parameters.isEmpty() ? 0 : parameters.get(parameters.size() - 1).getIndex();
	}

	@Override
	protected void parseContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
		index = parseLinkPartner(payload, index);
		setParameterListNumber(payload[index++]);
		endReached = (payload[index++] & END_REACHED) != 0;
		parseConfigurationParameters(payload, index);
	}

	@Override
	protected void generateContent(ByteBuffer bb) {
		generateLinkPartner(bb);
		bb.put(getParameterListNumber());
		bb.put(endReached ? END_REACHED : 0);
		generateConfigurationParameters(bb);
	}
}
