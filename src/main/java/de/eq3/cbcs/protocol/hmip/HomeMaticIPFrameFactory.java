/*
 * Turns received raw bytes into typed frame objects and builds the application frames the server
 * sends. Parsing reads the MAC header first and uses its frame content type to pick a second
 * header. That header parses the same bytes and returns the payload start. The frame class is then
 * chosen from the header's frame type; for configuration frames it also depends on the first
 * payload byte. Finally the remaining bytes are handed to the frame's setPayload. Each builder
 * creates an ApplicationHeader and fills one frame kind's fields, and the OTAU and configuration
 * builders share a private helper that fixes their common fields. Nothing is stored between calls.
 */
package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ConditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationRequestType;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionConcludeFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionReadyFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionConfirmationFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Parses raw HomeMatic IP frames into their frame classes and builds the
 * frames the server sends. In the application frames built here "data
 * pending" sets the stay-awake bit of the header: the device stays awake for
 * the data that follows.
 */
public final class HomeMaticIPFrameFactory {

	/**
	 * Everything here is static, so the class is never instantiated.
	 */
	private HomeMaticIPFrameFactory() {
	}

	/**
	 * @param frameData
	 *            a frame as received, with the MAC security number and
	 *            integrity code if the header announces them
	 * @return the frame of the class its header and first payload byte name;
	 *         a plain {@link MacFrame} for types without a class of their own
	 */
	public static IHomeMaticIPFrame parseFrameData(byte[] frameData) throws InvalidEnumValueException, InvalidParameterLengthException {
		// The try covers header parsing, the peek at the first payload byte and setPayload, so any
		// IndexOutOfBoundsException raised while reading a truncated frame leaves as
		// InvalidParameterLengthException with the whole frame in hex.
		try {
			// The MAC header is parsed on its own only to learn the content type; the chosen
			// second header is built from it and parses the frame again from the start.
			MacHeader macHeader = new MacHeader();
			macHeader.parseBytes(frameData);
			MacFrame frame;
			int index;
			switch (macHeader.getFrameContentType()) {
				case HM_IP_APPLICATION: {
					ApplicationHeader header = new ApplicationHeader(macHeader);
					// index is the first byte after the application header, so it is where the
					// payload starts; createApplicationFrame reads frameData[index] for
					// configuration frames, so a configuration frame that ends right after its
					// header fails there.
					index = header.parseBytes(frameData);
					frame = createApplicationFrame(header, frameData, index);
					break;
				}
				case HM_IP_NETWORK_MANAGEMENT: {
					NetworkManagementHeader header = new NetworkManagementHeader(macHeader);
					index = header.parseBytes(frameData);
					// Network management frames are chosen by the header alone; no payload byte is
					// read before setPayload.
					frame = createNetworkManagementFrame(header);
					break;
				}
				case HM_IP_ROUTE_MANAGEMENT: {
					RouteManagementHeader header = new RouteManagementHeader(macHeader);
					index = header.parseBytes(frameData);
					frame = createRouteManagementFrame(header);
					break;
				}
				// Every content type other than the three cases above lands here and is parsed
				// with an ICMP header.
				default: { // HM_IP_COMPRESSED_ICMP
					ICMPHeader header = new ICMPHeader(macHeader);
					index = header.parseBytes(frameData);
					frame = new ICMPFrame(header);
					break;
				}
			}
			// The bytes from index to the end of the array become the payload, and the frame class
			// decodes them in its own setPayload, which can still reject them.
			frame.setPayload(ByteArrayUtils.readToEnd(frameData, index));
			return frame;
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("HomeMatic IP frame too short: " + ByteArrayUtils.getHexString(frameData), ex);
		}
	}

	/**
	 * The caller chooses whether a response is requested and whether data is pending; the answer
	 * type is the whole payload.
	 */
	public static AnswerFrame createAnswer(byte[] source, byte[] destination, boolean dataPending, byte applicationSequenceNumber,
			boolean responseRequested, AnswerType answerType) {
		AnswerFrame frame = new AnswerFrame(new ApplicationHeader(source, destination, responseRequested, dataPending,
				ApplicationFrameType.ANSWER, applicationSequenceNumber));
		frame.setAnswerType(answerType);
		return frame;
	}

	public static TimeInfoFrame createCurrentTimeFrame(byte[] source, byte[] destination, boolean dataPending,
			byte applicationSequenceNumber, GregorianCalendar localTime) {
		// Time info frames are always built without a response request; the time written into the
		// payload comes from the calendar passed in.
		TimeInfoFrame frame = new TimeInfoFrame(new ApplicationHeader(source, destination, false, dataPending,
				ApplicationFrameType.TIME_INFO, applicationSequenceNumber));
		frame.setTimeInfoToCurrentTime(localTime);
		return frame;
	}

	public static OTAUFrame createOtauInitCommand(byte[] source, byte[] destination, boolean responseRequested,
			byte applicationSequenceNumber, int manufacturerCode, int deviceType, int major, int minor, int patch, int dataSize,
			byte updateId, ListenerMode listenerMode) {
		// Init frames fix stay-awake and pause to false; only the image description fields set
		// below differ between calls.
		OTAUFrame frame = createOtauFrame(source, destination, responseRequested, false, applicationSequenceNumber,
				OTAUFrameType.UPDATE_INIT, updateId, false, listenerMode);
		frame.setManufacturerCode(manufacturerCode);
		frame.setDeviceType(deviceType);
		frame.setFirmwareVersionMajor(major);
		frame.setFirmwareVersionMinor(minor);
		frame.setFirmwareVersionPatch(patch);
		frame.setDataSize(dataSize);
		return frame;
	}

	/**
	 * @param stayAwake
	 *            the stay-awake bit of the header: set for a single device,
	 *            not for a multicast
	 */
	public static OTAUFrame createOtauUpdateDataFrame(byte[] source, byte[] destination, boolean responseRequested,
			byte applicationSequenceNumber, byte updateId, boolean pause, int address, byte[] imageChunk,
			ListenerMode listenerMode, boolean stayAwake) {
		// Only data frames pass stayAwake through to the header; the init, continue, end and do
		// builders fix it to false.
		OTAUFrame frame = createOtauFrame(source, destination, responseRequested, stayAwake, applicationSequenceNumber,
				OTAUFrameType.UPDATE_DATA, updateId, pause, listenerMode);
		frame.setUpdateFrameAddress(address);
		// ByteBuffer.wrap does not copy, so the frame's buffer is backed by the caller's
		// imageChunk array.
		frame.setUpdateData(ByteBuffer.wrap(imageChunk));
		return frame;
	}

	public static OTAUFrame createOtauUpdateConinueFrame(byte[] source, byte[] destination, boolean responseRequested,
			byte applicationSequenceNumber, byte updateId, boolean pause, int address, ListenerMode listenerMode) {
		// A continue frame carries an address but, unlike a data frame, no image bytes.
		OTAUFrame frame = createOtauFrame(source, destination, responseRequested, false, applicationSequenceNumber,
				OTAUFrameType.UPDATE_CONTINUE, updateId, pause, listenerMode);
		frame.setUpdateFrameAddress(address);
		return frame;
	}

	public static OTAUFrame createOtauUpdateEndFrame(byte[] source, byte[] destination, boolean responseRequested,
			byte applicationSequenceNumber, byte updateId, boolean pause, ListenerMode listenerMode) {
		// An end frame carries neither an address nor data, only the common OTAU fields.
		return createOtauFrame(source, destination, responseRequested, false, applicationSequenceNumber,
				OTAUFrameType.UPDATE_END, updateId, pause, listenerMode);
	}

	/**
	 * @param imageMac
	 *            the MAC of the whole firmware image the device checks before
	 *            it updates
	 */
	public static OTAUFrame createOtauUpdateDoFrame(byte[] source, byte[] destination, byte applicationSequenceNumber,
			byte[] imageMac, ListenerMode listenerMode) {
		// Update-do frames always request a response, with update id 0 and pause false, whatever
		// the earlier OTAU frames used.
		OTAUFrame frame = createOtauFrame(source, destination, true, false, applicationSequenceNumber, OTAUFrameType.UPDATE_DO,
				(byte) 0, false, listenerMode);
		frame.setImageMac(imageMac);
		return frame;
	}

	public static ConfigurationFrame createCreateLinkFrame(byte[] source, byte[] destination, byte applicationSequenceNumber,
			byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel) {
		// Create and remove link frames differ only in the request type passed to the shared
		// helper.
		return createConfigurationFrame(source, destination, applicationSequenceNumber, ConfigurationRequestType.CREATE_LINK, channel,
				linkPartner, linkPartnerChannel);
	}

	public static ConfigurationFrame createRemoveLinkFrame(byte[] source, byte[] destination, byte applicationSequenceNumber,
			byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel) {
		return createConfigurationFrame(source, destination, applicationSequenceNumber, ConfigurationRequestType.REMOVE_LINK, channel,
				linkPartner, linkPartnerChannel);
	}

	/**
	 * @param startIndex
	 *            the number of the first link partner to report
	 */
	public static ConfigurationFrame createRequestLinkPartnerListFrame(byte[] source, byte[] destination,
			byte applicationSequenceNumber, byte channel, byte startIndex) {
		// A list request names no link partner (null, partner channel 0); the start index is set
		// afterwards because the shared helper has no parameter for it.
		ConfigurationFrame frame = createConfigurationFrame(source, destination, applicationSequenceNumber,
				ConfigurationRequestType.REQUEST_LINK_PARTNER_LIST, channel, null, (byte) 0);
		frame.setStartIndex(startIndex);
		return frame;
	}

	/**
	 * @param linkPartner
	 *            {@link LinkPartnerAddress#getDeviceConfigurationLinkPartner()}
	 *            for the configuration of the channel itself
	 */
	public static ConfigurationFrame createConfigurationDataRequestFrame(byte[] source, byte[] destination,
			byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel,
			byte parameterListNumber, byte startParameterId) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, applicationSequenceNumber,
				ConfigurationRequestType.CONFIGURATION_DATA_REQUEST, channel, linkPartner, linkPartnerChannel);
		frame.setParameterListNumber(parameterListNumber);
		// The first parameter id goes into the same start-index field that the link partner list
		// request uses.
		frame.setStartIndex(startParameterId);
		return frame;
	}

	/**
	 * Starts writing a parameter list; the values follow in
	 * {@link #createSetParameterByIndexFrame} frames, closed by
	 * {@link #createCommitParameterSettingFrame}.
	 */
	public static ConfigurationFrame createStartParameterSettingFrame(byte[] source, byte[] destination,
			byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel,
			byte parameterListNumber) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, applicationSequenceNumber,
				ConfigurationRequestType.START_PARAMETER_SETTING, channel, linkPartner, linkPartnerChannel);
		frame.setParameterListNumber(parameterListNumber);
		return frame;
	}

	public static ConfigurationFrame createSetParameterByIndexFrame(byte[] source, byte[] destination,
			byte applicationSequenceNumber, List<ConfigurationData> parameters) {
		// Set-by-index frames carry only the parameter list; channel, link partner and partner
		// channel stay 0 or null because the preceding start frame named the target.
		ConfigurationFrame frame = createConfigurationFrame(source, destination, applicationSequenceNumber,
				ConfigurationRequestType.SET_PARAMETER_BY_INDEX, (byte) 0, null, (byte) 0);
		frame.setConfigurationParameters(parameters);
		return frame;
	}

	public static ConfigurationFrame createCommitParameterSettingFrame(byte[] source, byte[] destination,
			byte applicationSequenceNumber) {
		// The commit frame uses the same empty channel and link partner fields as the set frames.
		return createConfigurationFrame(source, destination, applicationSequenceNumber,
				ConfigurationRequestType.COMMIT_PARAMETER_SETTING, (byte) 0, null, (byte) 0);
	}

	/**
	 * Chooses the frame class by application frame type; for CONFIGURATION it also needs the first
	 * payload byte. For example, a first byte whose value is RESPONSE_LINK_PARTNER_LIST gives a
	 * ResponseLinkPartnerListFrame, while any other request type gives a plain ConfigurationFrame.
	 */
	private static MacFrame createApplicationFrame(ApplicationHeader header, byte[] frameData, int payloadIndex)
			throws InvalidEnumValueException {
		switch (header.getFrameType()) {
			case CONFIGURATION:
				switch (ConfigurationRequestType.getByValue(frameData[payloadIndex])) {
					case RESPONSE_CONFIGURATION_DATA:
						return new ResponseConfigurationDataFrame(header);
					case RESPONSE_LINK_PARTNER_LIST:
						return new ResponseLinkPartnerListFrame(header);
					default:
						return new ConfigurationFrame(header);
				}
			case ANSWER:
				return new AnswerFrame(header);
			case STATUS:
				return new StatusFrame(header);
			case DIRECT_EXECUTION_COMMAND:
				return new DirectExecutionCommandFrame(header);
			case UNCONDITIONAL_SWITCH_COMMAND:
				return new UnconditionalSwitchCommandFrame(header);
			case CONDITIONAL_SWITCH_COMMAND:
				return new ConditionalSwitchCommandFrame(header);
			case LEVEL_COMMAND:
				return new LevelCommandFrame(header);
			case SERVICE:
				return new ServiceFrame(header);
			case TIME_INFO:
				return new TimeInfoFrame(header);
			case OTAU_COMMAD:
				return new OTAUFrame(header);
			// Frame types without a class of their own get a plain MacFrame.
			default:
				return new MacFrame(header);
		}
	}

	/**
	 * Network management frames are chosen by header frame type only; unlisted types become a
	 * plain MacFrame.
	 */
	private static MacFrame createNetworkManagementFrame(NetworkManagementHeader header) {
		switch (header.getFrameType()) {
			case DEVICE_INCLUSION_REQUEST:
				return new DeviceInclusionRequestFrame(header);
			case DEVICE_INCLUSION_ACCEPT:
				return new DeviceInclusionAcceptFrame(header);
			case DEVICE_INCLUSION_CONFIRMATION:
				return new DeviceInclusionConfirmationFrame(header);
			case DEVICE_EXCLUDE_REQUEST:
				return new DeviceExclusionRequestFrame(header);
			case DEVICE_EXCLUDE_READY:
				return new DeviceExclusionReadyFrame(header);
			case DEVICE_EXCLUDE_CONCLUDE:
				return new DeviceExclusionConcludeFrame(header);
			default:
				return new MacFrame(header);
		}
	}

	/**
	 * Route management frames are chosen the same way; unlisted types fall back to MacFrame.
	 */
	private static MacFrame createRouteManagementFrame(RouteManagementHeader header) {
		switch (header.getFrameType()) {
			case ROUTE_RESPONSE:
				return new RouteResponseFrame(header);
			case ROUTING_TABLE_REQUEST:
				return new RoutingTableRequestFrame(header);
			case ROUTING_TABLE_RESPONSE:
				return new RoutingTableResponseFrame(header);
			default:
				return new MacFrame(header);
		}
	}

	/**
	 * stayAwake is passed in the header's data-pending position, which the class comment names the
	 * stay-awake bit.
	 */
	private static OTAUFrame createOtauFrame(byte[] source, byte[] destination, boolean responseRequested, boolean stayAwake,
			byte applicationSequenceNumber, OTAUFrameType otauFrameType, byte updateId, boolean pause, ListenerMode listenerMode) {
		OTAUFrame frame = new OTAUFrame(new ApplicationHeader(source, destination, responseRequested, stayAwake,
				ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
		frame.setOTAUFrameType(otauFrameType);
		frame.setUpdateId(updateId);
		frame.setPause(pause);
		frame.setListenerMode(listenerMode);
		return frame;
	}

	private static ConfigurationFrame createConfigurationFrame(byte[] source, byte[] destination, byte applicationSequenceNumber,
			ConfigurationRequestType requestType, byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel) {
		// Every configuration frame built here requests a response and never sets data pending.
		ConfigurationFrame frame = new ConfigurationFrame(new ApplicationHeader(source, destination, true, false,
				ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
		frame.setRequestType(requestType);
		frame.setChannelNumber(channel);
		frame.setLinkPartnerAddress(linkPartner);
		frame.setLinkPartnerChannelNumber(linkPartnerChannel);
		return frame;
	}
}
