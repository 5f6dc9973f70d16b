/*
 * Encodes and decodes the payload of configuration frames, which create and remove links and read
 * and write device parameters. Byte 0 selects a ConfigurationRequestType, and the switches in
 * parseContent and generateContent choose the layout of the remaining bytes from it. All decoded
 * values live in instance fields that both directions share, so each case must read and write the
 * same fields in the same order. The response subclasses override only those two hooks, and
 * inherit the type byte handling in getPayload and setPayload.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration frame. Payload byte 0 is the {@link ConfigurationRequestType},
 * the rest depends on it ("link partner" = channel, serialised
 * {@link LinkPartnerAddress}, link partner channel):
 * <ul>
 * <li>CREATE_LINK, REMOVE_LINK: link partner</li>
 * <li>START_PARAMETER_SETTING: link partner, parameter list number</li>
 * <li>CONFIGURATION_DATA_REQUEST: link partner, parameter list number, start
 * parameter index</li>
 * <li>REQUEST_LINK_PARTNER_LIST: channel, index of the first partner</li>
 * <li>SET_PARAMETER_BY_INDEX: pairs of parameter index and value</li>
 * <li>COMMIT_PARAMETER_SETTING: nothing</li>
 * <li>the responses: see {@link ResponseConfigurationDataFrame} and
 * {@link ResponseLinkPartnerListFrame}</li>
 * <li>other types: kept as raw data</li>
 * </ul>
 */
public class ConfigurationFrame extends MacFrame {

	/** Flag of the responses: the last frame of the list */
	protected static final byte END_REACHED = (byte) 0x80;

	/**
	 * Stays null until setRequestType or setPayload runs. While it is null, getFrameType returns
	 * the generic configuration type, and getPayload cannot write byte 0.
	 */
	private ConfigurationRequestType requestType;
	private byte channelNumber;
	private LinkPartnerAddress linkPartnerAddress;
	private byte linkPartnerChannelNumber;
	private byte parameterListNumber;
	/**
	 * Holds the first parameter index for CONFIGURATION_DATA_REQUEST and the first partner for
	 * REQUEST_LINK_PARTNER_LIST. No other type reads or writes it.
	 */
	private byte startIndex;
	/**
	 * setPayload appends decoded pairs to this list without clearing it first. Used by
	 * SET_PARAMETER_BY_INDEX and by the response subclasses.
	 */
	private List<ConfigurationData> configurationParameters = new ArrayList<ConfigurationData>();
	/**
	 * Raw bytes after the type byte for every type without its own layout, such as
	 * SET_PARAMETER_BY_OFFSET or REQUEST_REPORT_SGTIN. Because it starts empty, such a frame with
	 * no data serialises to the type byte alone.
	 */
	private byte[] data = new byte[0];

	public ConfigurationFrame(ApplicationHeader header) {
		super(header);
	}

	public ConfigurationRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(ConfigurationRequestType requestType) {
		this.requestType = requestType;
	}

	public byte getChannelNumber() {
		return channelNumber;
	}

	public void setChannelNumber(byte channelNumber) {
		this.channelNumber = channelNumber;
	}

	public LinkPartnerAddress getLinkPartnerAddress() {
		return linkPartnerAddress;
	}

	public void setLinkPartnerAddress(LinkPartnerAddress linkPartnerAddress) {
		this.linkPartnerAddress = linkPartnerAddress;
	}

	public byte getLinkPartnerChannelNumber() {
		return linkPartnerChannelNumber;
	}

	public void setLinkPartnerChannelNumber(byte linkPartnerChannelNumber) {
		this.linkPartnerChannelNumber = linkPartnerChannelNumber;
	}

	public byte getParameterListNumber() {
		return parameterListNumber;
	}

	public void setParameterListNumber(byte parameterListNumber) {
		this.parameterListNumber = parameterListNumber;
	}

	/**
	 * @return the first parameter index (data request) or the first partner
	 *         (link partner list request) asked for
	 */
	public byte getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(byte startIndex) {
		this.startIndex = startIndex;
	}

	public List<ConfigurationData> getConfigurationParameters() {
		return configurationParameters;
	}

	public void setConfigurationParameters(List<ConfigurationData> configurationParameters) {
		this.configurationParameters = configurationParameters;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		// 256 bytes is the ceiling for the whole payload. Writing more makes ByteBuffer.put throw
		// BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(256);
		// The request type is written first and must be set. Link partner types also need
		// linkPartnerAddress, because generateLinkPartner serialises it.
		bb.put(requestType.getValue());
		generateContent(bb);
		return ByteArrayUtils.getUsedData(bb);
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		// Short payloads are not checked in advance. Instead, any out-of-range array read in the
		// parsers becomes an IndexOutOfBoundsException, which is caught here. An empty payload
		// already fails at payload[0].
		try {
			requestType = ConfigurationRequestType.getByValue(payload[0]);
			parseContent(payload, 1);
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException(getClass().getSimpleName() + " has invalid payload length", ex);
		}
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		if (requestType == null) {
			return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION;
		}
		// Response frames get their own frame types here, so a caller can tell a
		// ResponseConfigurationDataFrame from a request by this value.
		switch (requestType) {
			case CREATE_LINK:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CREATE_LINK;
			case REMOVE_LINK:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REMOVE_LINK;
			case REQUEST_LINK_PARTNER_LIST:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST;
			case CONFIGURATION_DATA_REQUEST:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST;
			case START_PARAMETER_SETTING:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING;
			case COMMIT_PARAMETER_SETTING:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_END;
			case SET_PARAMETER_BY_OFFSET:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET;
			case SET_PARAMETER_BY_INDEX:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX;
			case REQUEST_REPORT_SGTIN:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_SGTIN;
			case RESPONSE_LINK_PARTNER_LIST:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST;
			case RESPONSE_CONFIGURATION_DATA:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA;
			case REPORT_LINK_PARTNER_PROBLEM:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REPORT_LINK_PARTNER_PROBLEM;
			case REQUEST_CONFIG_UPDATE:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE;
			default:
				return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION;
		}
	}

	@Override
	public String toString() {
		return String.format("%s [%s] : %s", getClass().getSimpleName(), requestType, getHeader());
	}

	/**
	 * Parses the payload after the request type byte.
	 */
	protected void parseContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
		switch (requestType) {
			case CREATE_LINK:
			case REMOVE_LINK:
				parseLinkPartner(payload, index);
				break;
			case START_PARAMETER_SETTING:
			case CONFIGURATION_DATA_REQUEST:
				// The link partner block varies in length with its address type, so the parameter
				// list number is read at the index that parseLinkPartner returns.
				index = parseLinkPartner(payload, index);
				parameterListNumber = payload[index++];
				// START_PARAMETER_SETTING and CONFIGURATION_DATA_REQUEST share a prefix. Only the
				// data request carries a start index, so a start request ends after the list
				// number.
				if (requestType == ConfigurationRequestType.CONFIGURATION_DATA_REQUEST) {
					startIndex = payload[index];
				}
				break;
			case REQUEST_LINK_PARTNER_LIST:
				channelNumber = payload[index++];
				startIndex = payload[index];
				break;
			case SET_PARAMETER_BY_INDEX:
				parseConfigurationParameters(payload, index);
				break;
			case COMMIT_PARAMETER_SETTING:
				break;
			default:
				// Unknown layouts are kept whole so that generateContent can write them back
				// unchanged.
				data = ByteArrayUtils.readToEnd(payload, index);
				break;
		}
	}

	/**
	 * Writes the payload after the request type byte.
	 */
	protected void generateContent(ByteBuffer bb) {
		// Mirrors parseContent case by case. A layout change made in one method must also be made
		// in the other, or a round trip through the frame will alter the payload.
		switch (requestType) {
			case CREATE_LINK:
			case REMOVE_LINK:
				generateLinkPartner(bb);
				break;
			case START_PARAMETER_SETTING:
			case CONFIGURATION_DATA_REQUEST:
				generateLinkPartner(bb);
				bb.put(parameterListNumber);
				if (requestType == ConfigurationRequestType.CONFIGURATION_DATA_REQUEST) {
					bb.put(startIndex);
				}
				break;
			case REQUEST_LINK_PARTNER_LIST:
				bb.put(channelNumber);
				bb.put(startIndex);
				break;
			case SET_PARAMETER_BY_INDEX:
				generateConfigurationParameters(bb);
				break;
			case COMMIT_PARAMETER_SETTING:
				break;
			default:
				bb.put(data);
				break;
		}
	}

	/**
	 * Parses channel, link partner address and link partner channel.
	 * 
	 * @return the index after them
	 */
	protected int parseLinkPartner(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
		channelNumber = payload[index++];
		// The type byte is read without advancing the index, because the length of the address
		// type includes it and LinkPartnerAddress drops it again. Trace with index 1 and an HM
		// address: the channel is payload[1] and the type is payload[2]. Bytes 2..5 are read, so
		// the address becomes bytes 3..5, and the index moves to 6. The partner channel is
		// payload[6], and the method returns 7.
		LinkPartnerAddressType addressType = LinkPartnerAddressType.getByValue(payload[index]);
		linkPartnerAddress = new LinkPartnerAddress(addressType, ByteArrayUtils.readBytes(payload, index, addressType.getLength()));
		index += addressType.getLength();
		linkPartnerChannelNumber = payload[index++];
		return index;
	}

	protected void generateLinkPartner(ByteBuffer bb) {
		bb.put(channelNumber);
		// getSerialData writes the type byte followed by the address, which matches the bytes
		// parseLinkPartner consumes.
		bb.put(linkPartnerAddress.getSerialData());
		bb.put(linkPartnerChannelNumber);
	}

	protected void parseConfigurationParameters(byte[] payload, int index) {
		// Reads two bytes per step until the end of the payload. An odd trailing byte makes
		// payload[index + 1] go out of range, and setPayload reports that as an invalid length.
		while (index < payload.length) {
			configurationParameters.add(new ConfigurationData(payload[index], payload[index + 1]));
			index += 2;
		}
	}

	protected void generateConfigurationParameters(ByteBuffer bb) {
		for (ConfigurationData configurationData : configurationParameters) {
			bb.put(configurationData.getIndex());
			bb.put(configurationData.getValue());
		}
	}
}
