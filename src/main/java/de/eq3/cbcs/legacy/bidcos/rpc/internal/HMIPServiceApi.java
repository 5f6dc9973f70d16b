/*
 * Exposes HmIP devices through the legacy service API, reading descriptions and stored state
 * values straight from the shared device map "devicemanagement.hmip.devices". Configuration reads,
 * every write and every link change become backend commands on "backend.command.hmip". Each
 * command carries CALLER_ID and a new request id, and request() parks the calling thread on a
 * future until notification() completes it or the timeout runs out. Link names and descriptions
 * exist only in this object's memory. Errors reach the client as RpcFault codes: -2 for an unknown
 * instance, -5 for an unknown parameter, -6 for anything not supported, and the generic code
 * otherwise.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The legacy XML-RPC API ("HmIP-RF" interface) on the HmIP server: descriptions and stored values come from the
 * shared maps, changes go out as backend commands and are answered by the notification with the same caller and
 * request id. Its methods block, so it must be called off the event loop. Addresses are the device id (SGTIN),
 * or the device id and the channel index ("SGTIN:1"); a device address stands for its channel 0.
 */
public class HMIPServiceApi implements IServiceApi {
	/**
	 * Tags every command sent from here; notification() ignores notifications with any other
	 * caller id, so answers to other clients' commands never complete these futures.
	 */
	static final String CALLER_ID = "legacy";
	/**
	 * Upper bound for each request() wait; when it passes, the client gets a generic fault naming
	 * the command type.
	 */
	static final int ANSWER_TIMEOUT_SECONDS = 25;
	private static final String NOT_SUPPORTED = "HmIP devices don't support ";
	/**
	 * The array index is the legacy numeric log level. "INFO" appears at 2 and 3, so
	 * setLogLevel(3) sets INFO while getLogLevel answers 2, the first match.
	 */
	private static final String[] LOG_LEVELS = { "ALL", "DEBUG", "INFO", "INFO", "WARN", "ERROR", "FATAL" };
	/**
	 * Notification types that make request() throw unless the caller passes them as accepted; any
	 * type outside this set is returned to the caller as a normal answer.
	 */
	private static final Set<BackendNotificationType> FAILURES = EnumSet.of(BackendNotificationType.RESPONSE_NAK,
			BackendNotificationType.TIMEOUT, BackendNotificationType.UNKNOWN_ACCESS_POINT,
			BackendNotificationType.UNKNOWN_DEVICE, BackendNotificationType.WRONG_ACCESS_POINT,
			BackendNotificationType.UNKNOWN_PARAMETER, BackendNotificationType.INVALID_PARAMETER_VALUE,
			BackendNotificationType.INVALID_CHANNEL, BackendNotificationType.UNREACH, BackendNotificationType.STACK_BUSY,
			BackendNotificationType.DUTY_CYCLE, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);

	private final Vertx vertx;
	/** tells the callbacks of a device removed without asking it, as no DEVICE_EXCLUDED follows */
	private final Consumer<String> removed;
	/**
	 * Starts at 0 and is incremented before use, so the first request id is 1.
	 */
	private final AtomicInteger requestIds = new AtomicInteger();
	/**
	 * Request id to the future its caller waits on; request() adds the entry just before sending
	 * and removes it in its finally block, so no entry outlives its call.
	 */
	private final Map<Integer, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
	/** name and description of links by "sender receiver" */
	private final Map<String, String[]> linkNames = new ConcurrentHashMap<>();

	/**
	 * removed is called with the device id when deleteDevice skips asking the device.
	 */
	public HMIPServiceApi(Vertx vertx, Consumer<String> removed) {
		this.vertx = vertx;
		this.removed = removed;
	}

	/** Hands a backend notification to the call waiting for it. */
	void notification(JsonObject notification) {
		// A notification whose request id is missing falls back to -1, which nextRequestId does
		// not hand out, and an answer arriving after its request has timed out finds no entry and
		// is dropped.
		if (CALLER_ID.equals(notification.getString("caller.id"))) {
			CompletableFuture<JsonObject> answer = pending.get(notification.getInteger("request.id", -1));
			if (answer != null) {
				answer.complete(notification);
			}
		}
	}

	/** The callbacks registered with init. */
	LocalMap<String, String> callbacks() {
		// Maps callback URL to the interface id given with init; the verticle reads the same
		// shared map when it sends events.
		return vertx.sharedData().getLocalMap("legacy.clients");
	}

	@Override
	public void registerCallback(String url, String uniqueId) {
		// A null or empty id unregisters the URL; registering the same URL again replaces its id.
		if (uniqueId == null || uniqueId.isEmpty()) {
			callbacks().remove(url);
		} else {
			callbacks().put(url, uniqueId);
		}
	}

	@Override
	public DeviceDescription[] listDevices() {
		// For each device, its own description is followed by one per channel.
		List<DeviceDescription> descriptions = new ArrayList<>();
		for (ShareableHMIPDevice device : devices().values()) {
			descriptions.addAll(describe(device));
		}
		return descriptions.toArray(new DeviceDescription[0]);
	}

	@Override
	public DeviceDescription getDeviceDescription(String address) {
		IDevice device = device(address);
		// describe puts the device at position 0 and channel i at i + 1, so "SGTIN:2" picks
		// element 3 and a bare device address picks element 0.
		return describe(device).get(address.contains(":") ? 1 + channelIndex(address) : 0);
	}

	@Override
	public RpcStruct getParamsetDescription(String address, String paramsetType) {
		// Also validates the address and, for a link paramset, that the link exists; it throws
		// before anything is built.
		Collection<? extends AbstractParameter> parameters = parameters(address, paramsetType);
		RpcStruct descriptions = new RpcStruct();
		// TAB_ORDER is the parameter's position in iteration order, counted from 0.
		int tabOrder = 0;
		for (AbstractParameter parameter : parameters) {
			RpcStruct description = new RpcStruct();
			description.put("ID", parameter.getName());
			// BOOLEAN is reported as "BOOL"; every other logical type uses its enum name.
			description.put("TYPE", parameter.getLogicalType() == LogicalType.BOOLEAN ? "BOOL" : parameter.getLogicalType().name());
			description.put("OPERATIONS", (int) parameter.getIoOperations().getOperations());
			// FLAGS is always 1 and UNIT always empty; no per-parameter values are looked up for
			// them.
			description.put("FLAGS", 1);
			description.put("TAB_ORDER", tabOrder++);
			description.put("UNIT", "");
			// DEFAULT, MIN and MAX are left out of the struct when the parameter has none.
			putIfSet(description, "DEFAULT", parameter.getDefaultValue());
			putIfSet(description, "MIN", parameter.getMinValue());
			putIfSet(description, "MAX", parameter.getMaxValue());
			// VALUE_LIST is only given for parameters whose converter maps enum strings to
			// integers.
			if (parameter.getTypeConverter() instanceof StringEnumToInteger) {
				description.put("VALUE_LIST", ((StringEnumToInteger) parameter.getTypeConverter()).getEnumString());
			}
			descriptions.put(parameter.getName(), description);
		}
		return descriptions;
	}

	@Override
	public String getParameterSetId(String address, String paramsetType) {
		// Called only for its checks, so an unknown address, unknown channel or missing link
		// throws here as in the other paramset calls.
		parameters(address, paramsetType);
		// A link paramset type is the peer's address, which becomes "LINK". For example "SGTIN:1"
		// with "MASTER" gives the channel type name plus "_MASTER", while a bare device address
		// uses the device type label.
		String kind = isLinkParamset(paramsetType) ? "LINK" : paramsetType;
		return (address.contains(":") ? channelType(address) : device(address).getDeviceType().getLabel()) + "_" + kind;
	}

	@Override
	public RpcStruct getParameterSet(String address, String paramsetType, Integer channel) {
		RpcStruct values = new RpcStruct();
		Collection<? extends AbstractParameter> parameters = parameters(address, paramsetType);
		// VALUES comes from the values stored on the channel without contacting the device: the
		// stored value is used, else the default, and a parameter with neither is left out.
		if ("VALUES".equals(paramsetType)) {
			IChannel ch = channel(address);
			for (AbstractParameter parameter : parameters) {
				IParameterValue value = ch.getParameterValue(parameter.getName());
				putIfSet(values, parameter.getName(), value != null && value.getValue() != null ? value.getValue() : parameter.getDefaultValue());
			}
			return values;
		}
		// MASTER and link paramsets are fetched from the device. For a link, the paramset type is
		// parsed as the peer address to get the partner's id and channel index.
		IDevice device = device(address);
		BaseCommandDTO command = isLinkParamset(paramsetType)
				? new LinkCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID, nextRequestId(),
						BackendCommandType.LINK_CONFIG_GET, device(paramsetType).getID(), channelIndex(paramsetType))
				: new DeviceChannelCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID, nextRequestId(),
						BackendCommandType.DEVICE_CONFIG_GET);
		DeviceChannelValuesNotificationDTO answer = new DeviceChannelValuesNotificationDTO();
		// nothing stored yet: the defaults
		answer.init(request(command, BackendNotificationType.RESPONSE_NAK));
		// Only names from the paramset description are read from the answer; a missing value falls
		// back to the default, and one with neither is left out.
		for (AbstractParameter parameter : parameters) {
			Object value = answer.getDeviceParameter(parameter.getName());
			putIfSet(values, parameter.getName(), value != null ? value : parameter.getDefaultValue());
		}
		return values;
	}

	@Override
	public void putParameterSet(String address, String paramsetType, RpcStruct values) {
		// Both lookups run before anything is sent, so a bad address, bad channel or missing link
		// throws without a command going out.
		IDevice device = device(address);
		parameters(address, paramsetType);
		if (isLinkParamset(paramsetType)) {
			// The values struct is passed on as given, without checking its keys against the
			// paramset description.
			request(new LinkValuesCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID, nextRequestId(),
					BackendCommandType.LINK_CONFIG_SET, device(paramsetType).getID(), channelIndex(paramsetType), values));
		} else {
			// VALUES maps to DEVICE_VALUE_SET and MASTER to DEVICE_CONFIG_SET; the call blocks
			// until the backend answers.
			request(new DeviceChannelValuesCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID,
					nextRequestId(), "VALUES".equals(paramsetType) ? BackendCommandType.DEVICE_VALUE_SET
							: BackendCommandType.DEVICE_CONFIG_SET, values));
		}
	}

	@Override
	public Object getValue(String address, String valueKey, Integer mode) {
		IChannel channel = channel(address);
		// Only state parameters can be read, and mode is not used. For an unknown key the client
		// gets -5.
		AbstractParameter parameter = channel.getStateParameter(valueKey);
		if (parameter == null) {
			throw new RpcFault(-5, "Unknown parameter: " + valueKey);
		}
		IParameterValue value = channel.getParameterValue(valueKey);
		// Uses the stored value, else the default; when both are null there is nothing to return,
		// so a generic fault is thrown.
		Object result = value != null && value.getValue() != null ? value.getValue() : parameter.getDefaultValue();
		if (result == null) {
			throw new RpcFault(RpcFault.GENERIC_ERROR, "Value unknown: " + valueKey);
		}
		return result;
	}

	@Override
	public void setValue(String address, String valueKey, Object value) {
		IDevice device = device(address);
		// valueKey is not checked here. An unknown key comes back from the backend as
		// UNKNOWN_PARAMETER, which request() turns into -5.
		request(new DeviceChannelValuesCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID,
				nextRequestId(), BackendCommandType.DEVICE_VALUE_SET, Collections.singletonMap(valueKey, value)));
	}

	@Override
	public LinkInfo[] getLinks(String address, Integer flags) {
		// Keyed by "sender receiver" in first-seen order, so a link seen from both of its channels
		// is listed once.
		Map<String, LinkInfo> links = new LinkedHashMap<>();
		for (String channelAddress : channelAddresses(address)) {
			IChannel channel = channel(channelAddress);
			// A SENDER channel is the link's sender; for any other role, the channel is taken as
			// the receiver and the peer as the sender.
			boolean sender = channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER;
			for (String peer : peers(channel)) {
				LinkInfo link = new LinkInfo();
				String[] ends = sender ? new String[] { channelAddress, peer } : new String[] { peer, channelAddress };
				// Links without names set through this object get empty name and description.
				String[] names = linkNames.getOrDefault(ends[0] + " " + ends[1], new String[] { "", "" });
				link.setSender(ends[0]);
				link.setReceiver(ends[1]);
				link.setName(names[0]);
				link.setDescription(names[1]);
				// Flags are always 0, and the flags argument is not read.
				link.setFlags(0);
				links.put(ends[0] + " " + ends[1], link);
			}
		}
		return links.values().toArray(new LinkInfo[0]);
	}

	@Override
	public void addLink(String sender, String receiver, String name, String description) {
		request(linkCommand(sender, receiver, BackendCommandType.LINK_CREATE));
		// Names are stored only after the backend accepted the link; if request() throws, nothing
		// is stored. Null name or description becomes "".
		linkNames.put(sender + " " + receiver, new String[] { name != null ? name : "", description != null ? description : "" });
	}

	@Override
	public void removeLink(String sender, String receiver) {
		request(linkCommand(sender, receiver, BackendCommandType.LINK_REMOVE));
		// The name key uses the arguments in the order given, so names stored under the other
		// order stay.
		linkNames.remove(sender + " " + receiver);
	}

	@Override
	public void setLinkInfo(String sender, String receiver, String name, String description) {
		// Fails with a generic fault when the receiver is not among the sender's peers; the names
		// are stored only in memory.
		link(sender, receiver);
		linkNames.put(sender + " " + receiver, new String[] { name != null ? name : "", description != null ? description : "" });
	}

	@Override
	public LinkShortInfo getLinkInfo(String sender, String receiver) {
		link(sender, receiver);
		String[] names = linkNames.getOrDefault(sender + " " + receiver, new String[] { "", "" });
		LinkShortInfo info = new LinkShortInfo();
		info.setName(names[0]);
		info.setDescription(names[1]);
		return info;
	}

	/**
	 * The receiver acts as if the sender had sent it a short or long key press: it goes to the state its link
	 * paramset names for that (SHORT_JUMP_TARGET, LONG_JUMP_TARGET). The two channels may come in either order.
	 */
	@Override
	public void activateLinkParameterSet(String sender, String receiver, Boolean longPress) {
		// If the first argument has the SENDER role the order is kept, otherwise the two are
		// swapped. For example (receiver, sender) gives from = sender and to = receiver.
		boolean ordered = channel(sender).getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER;
		String from = ordered ? sender : receiver;
		String to = ordered ? receiver : sender;
		link(from, to);
		// Reads the link paramset from the device, with the sender address as paramset type. A
		// null longPress counts as a short press.
		Object target = getParameterSet(to, from, null).get(Boolean.TRUE.equals(longPress) ? "LONG_JUMP_TARGET" : "SHORT_JUMP_TARGET");
		if (target == null) {
			throw notSupported("activating the link paramset of " + to);
		}
		// STATE becomes true when the target's text starts with "ON" and false for any other
		// target.
		setValue(to, "STATE", String.valueOf(target).startsWith("ON"));
	}

	@Override
	public void determineParameter(String address, String paramsetType, String parameter) {
		throw notSupported("determining parameters");
	}

	/** Flags: 0x02 removes the device without asking it (it is not reachable). */
	@Override
	public void deleteDevice(String address, Integer flags) {
		IDevice device = device(address);
		// The device is asked unless bit 0x02 is set; flags 3 skips asking, while flags 1 or null
		// asks.
		boolean ask = flags == null || (flags & 0x02) == 0;
		request(new DeviceExclusionCommandDTO(apId(device), device.getID(), CALLER_ID, nextRequestId(),
				BackendCommandType.DEVICE_EXCLUDE, ask));
		// The callbacks are told only after the backend accepted the exclusion, because a failed
		// request() throws first.
		if (!ask) {
			removed.accept(device.getID());
		}
	}

	@Override
	public void abortDeleteDevice(String address) {
		throw notSupported("aborting a deletion");
	}

	@Override
	public void setInstallMode(Boolean enable, Integer duration, String address) {
		try {
			// A null duration becomes 60; a null enable counts as false.
			AccessPointUtil.setInclusionMode(Boolean.TRUE.equals(enable), duration != null ? duration : 60, address, vertx);
		} catch (AccessPointNotFoundException e) {
			throw noAccessPoint();
		}
	}

	@Override
	public void setInstallModeWithWhitelist(Boolean enable, Integer duration, RpcStruct[] whitelist) {
		try {
			AccessPointUtil.setInclusionMode(Boolean.TRUE.equals(enable), duration != null ? duration : 60, whitelist, vertx);
		} catch (AccessPointNotFoundException e) {
			throw noAccessPoint();
		}
	}

	@Override
	public int getInstallMode() {
		try {
			return AccessPointUtil.getInclusionMode(vertx);
		} catch (AccessPointNotFoundException e) {
			throw noAccessPoint();
		}
	}

	@Override
	public String getKeyMissmatchDevice(boolean clear) {
		// Always answers an empty string; clear is not used.
		return "";
	}

	@Override
	public void setTempKey(String key) {
		throw notSupported("temporary keys");
	}

	@Override
	public DeviceDescription addDevice(String address) {
		throw notSupported("adding a device by its address; use the install mode");
	}

	@Override
	public int countNewDevices() {
		// Always 0 here.
		return 0;
	}

	@Override
	public void changeKey(String key) {
		throw notSupported("changing the key");
	}

	@Override
	public DeviceDescription[] listTeams() {
		// Always empty here.
		return new DeviceDescription[0];
	}

	@Override
	public void setTeam(String teamId, String address) {
		throw notSupported("teams");
	}

	@Override
	public void restoreConfigToDevice(String address) {
		IDevice device = device(address);
		// Applies to the channel in the address, channel 0 for a device address, and blocks until
		// the backend answers.
		request(new DeviceChannelCommandDTO(apId(device), device.getID(), channelIndex(address), CALLER_ID, nextRequestId(),
				BackendCommandType.DEVICE_CONFIG_RESTORE));
	}

	/** The server keeps no configuration cache besides its store. */
	@Override
	public void clearConfigCache(String address) {
	}

	@Override
	public RpcStruct rssiInfo() {
		return new RpcStruct();
	}

	/** Starts bringing a newer firmware to the device; installFirmware then makes the device install it. */
	@Override
	public boolean updateFirmware(String address) {
		IDevice device = device(address);
		// Sent without waiting for an answer; the return value only tells whether the device type
		// is updatable, not whether the check succeeded or an update exists.
		vertx.eventBus().send("firmware.update.subsystem.command", new OTAUGenericDeviceCommandDTO(CALLER_ID,
				nextRequestId(), OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE, apId(device), device.getID()).toJson());
		return device.getDeviceType().isUpdatable();
	}

	@Override
	public void refreshDeployedDeviceFirmwareList() {
		// Sent without waiting for an answer, so no fault comes back from the backend.
		vertx.eventBus().send("backend.command.hmip",
				new BaseCommandDTO(CALLER_ID, nextRequestId(), BackendCommandType.FIRMWARE_UPDATE_LOAD_ALL).toJson());
	}

	@Override
	public boolean installFirmware(String address) {
		IDevice device = device(address);
		// Returns true once the backend answered without a failure type; failures and timeouts
		// throw instead.
		request(new DeviceCommandDTO(apId(device), device.getID(), CALLER_ID, nextRequestId(), BackendCommandType.DEVICE_DO_UPDATE));
		return true;
	}

	@Override
	public String[] getLinkPeers(String address) {
		// Concatenates the peers of every channel in the address, so a peer linked to two channels
		// of one device appears twice.
		List<String> peers = new ArrayList<>();
		for (String channelAddress : channelAddresses(address)) {
			peers.addAll(peers(channel(channelAddress)));
		}
		return peers.toArray(new String[0]);
	}

	@Override
	public int getLogLevel() {
		// indexOf returns the first match, so INFO answers 2. TRACE answers 0, and any other name
		// not in the table answers 6.
		int level = Arrays.asList(LOG_LEVELS).indexOf(Slf4jLoggerFactory.getRootLevel());
		return level >= 0 ? level : "TRACE".equals(Slf4jLoggerFactory.getRootLevel()) ? 0 : LOG_LEVELS.length - 1;
	}

	@Override
	public void setLogLevel(int logLevel) {
		// logLevel must be 0 to 6; other values throw ArrayIndexOutOfBoundsException.
		Slf4jLoggerFactory.setRootLevel(LOG_LEVELS[logLevel]);
	}

	@Override
	public boolean reportValueUsage(String address, String id, Integer counter) {
		throw notSupported("reporting value usage");
	}

	@Override
	public void setBidcosInterface(String address, String interfaceId, Boolean default_) {
		throw notSupported("changing the BidCos interface");
	}

	@Override
	public InterfaceInfo[] listBidcosInterfaces() {
		try {
			return AccessPointUtil.getInterfaceInfo(vertx);
		} catch (AccessPointNotFoundException e) {
			throw noAccessPoint();
		}
	}

	/** Per device: UNREACH, LOWBAT and CONFIG_PENDING, as [address of channel 0, key, true]. */
	@Override
	public Object[][] getServiceMessages() {
		List<Object[]> messages = new ArrayList<>();
		for (ShareableHMIPDevice device : devices().values()) {
			// UNREACH and LOW_BAT are read from channel 0 only, and LOW_BAT is reported under the
			// key LOWBAT.
			IChannel maintenance = device.getChannel(0);
			IParameterValue unreach = maintenance.getParameterValue("UNREACH");
			IParameterValue lowBat = maintenance.getParameterValue("LOW_BAT");
			if (unreach != null && Boolean.TRUE.equals(unreach.getValue())) {
				messages.add(new Object[] { device.getID() + ":0", "UNREACH", Boolean.TRUE });
			}
			if (lowBat != null && Boolean.TRUE.equals(lowBat.getValue())) {
				messages.add(new Object[] { device.getID() + ":0", "LOWBAT", Boolean.TRUE });
			}
			// Reported while the device has any transmission pending; each message names channel
			// 0.
			if (device.isAnyTransmissionPending()) {
				messages.add(new Object[] { device.getID() + ":0", "CONFIG_PENDING", Boolean.TRUE });
			}
		}
		return messages.toArray(new Object[0][]);
	}

	@Override
	public String getVersion() {
		// Comes from the package's manifest; when that has no implementation version, "1.0.0" is
		// answered.
		String version = HMIPServiceApi.class.getPackage().getImplementationVersion();
		return version != null ? version : "1.0.0";
	}

	@Override
	public boolean setInterfaceClock(int channel, int localtime) {
		throw notSupported("setting the interface clock");
	}

	@Override
	public boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress) {
		throw notSupported("replacing devices");
	}

	@Override
	public DeviceDescription[] listReplaceableDevices(String address, int replaceWithApi) {
		// Always empty here.
		return new DeviceDescription[0];
	}

	@Override
	public DeviceDescription[] listReplaceableDevices(String address) {
		// Always empty here.
		return new DeviceDescription[0];
	}

	/** Answers with the event PONG, its value the caller id, to the registered callbacks. */
	@Override
	public boolean ping(String callerId) {
		try {
			// Uses a request id from the same counter, although no answer is awaited.
			AccessPointUtil.sendPong(vertx, callerId, nextRequestId());
			return true;
		} catch (AccessPointNotFoundException e) {
			throw noAccessPoint();
		}
	}

	/** Device and channel descriptions of a device, the device first and then its channels by index. */
	List<DeviceDescription> describe(IDevice device) {
		// Channel addresses and indexes are list positions, so channel i gets "SGTIN:i".
		List<DeviceDescription> descriptions = new ArrayList<>();
		String type = device.getDeviceType().getLabel();
		List<IChannel> channels = device.getChannelList();
		String[] children = new String[channels.size()];
		DeviceDescription description = new DeviceDescription();
		description.setAddress(device.getID());
		description.setType(type);
		description.setChildren(children);
		description.setParamsets(new String[] { "MASTER" });
		description.setInterfaceSerialNumber(apId(device));
		// Both versions are turned into text through FirmwareVersion.
		description.setFirmwareVersion(new FirmwareVersion(device.getFirmwareVersion()).toString());
		description.setAvailableFirmwareVersion(new FirmwareVersion(device.getAvailableFirmwareVersion()).toString());
		description.setFlags(1);
		descriptions.add(description);
		for (int i = 0; i < channels.size(); i++) {
			ChannelTypeDescription channelType = channels.get(i).getChannelDescription().getChannelTypeDescription();
			// The channel's link types joined by spaces; they go into the source roles for SENDER
			// channels and the target roles for RECEIVER channels, and both are empty otherwise.
			String roles = channelType.getLinkTypes().stream().map(String::valueOf).collect(Collectors.joining(" "));
			children[i] = device.getID() + ":" + i;
			DeviceDescription channel = new DeviceDescription();
			channel.setAddress(children[i]);
			channel.setType(channelType.getChannelType().name());
			channel.setParent(device.getID());
			channel.setParentType(type);
			channel.setIndex(i);
			// Only channels with a link role offer the LINK paramset.
			channel.setParamsets(channelType.getLinkRole() != LinkRole.NONE ? new String[] { "MASTER", "VALUES", "LINK" }
					: new String[] { "MASTER", "VALUES" });
			channel.setLinkSourceRoles(channelType.getLinkRole() == LinkRole.SENDER ? roles : "");
			channel.setLinkTargetRoles(channelType.getLinkRole() == LinkRole.RECEIVER ? roles : "");
			channel.setInterfaceSerialNumber(apId(device));
			channel.setFlags(1);
			descriptions.add(channel);
		}
		return descriptions;
	}

	private LocalMap<String, ShareableHMIPDevice> devices() {
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
	}

	private IDevice device(String address) {
		// The device id is the text before the first ':' in upper case, so lower-case addresses
		// match. A null address or unknown id gives -2, as does a channel index the device does
		// not have.
		IDevice device = address != null ? devices().get(address.split(":")[0].toUpperCase()) : null;
		if (device == null || (address.contains(":") && device.getChannel(channelIndex(address)) == null)) {
			throw new RpcFault(-2, "Unknown instance: " + address);
		}
		return device;
	}

	private IChannel channel(String address) {
		return device(address).getChannel(channelIndex(address));
	}

	/**
	 * "SGTIN:3" gives 3 and an address without ':' gives 0. "A:B:1" fails to parse "B:1" and
	 * throws -2.
	 */
	private static int channelIndex(String address) {
		try {
			return address.contains(":") ? Integer.parseInt(address.substring(address.indexOf(':') + 1)) : 0;
		} catch (NumberFormatException e) {
			throw new RpcFault(-2, "Unknown instance: " + address);
		}
	}

	private String channelType(String address) {
		return channel(address).getChannelDescription().getChannelTypeDescription().getChannelType().name();
	}

	private static String apId(IDevice device) {
		IAccessPoint accessPoint = device.getAccessPoint();
		// Null when the device has no access point; that null is then used as interface serial and
		// as access point id in commands.
		return accessPoint != null ? accessPoint.getID() : null;
	}

	/** "" stands for all channels of all devices, a device address for its channels */
	private List<String> channelAddresses(String address) {
		List<String> addresses = new ArrayList<>();
		// A null or empty address means every device; otherwise only the addressed device is used.
		for (IDevice device : address == null || address.isEmpty() ? devices().values() : Collections.singleton(device(address))) {
			for (int i = 0; i < device.getChannelList().size(); i++) {
				// A device address keeps all its channels and a channel address keeps only its
				// own, so "SGTIN" yields SGTIN:0 to SGTIN:n-1 and "SGTIN:2" only SGTIN:2.
				if (address == null || !address.contains(":") || channelIndex(address) == i) {
					addresses.add(device.getID() + ":" + i);
				}
			}
		}
		return addresses;
	}

	private static List<String> peers(IChannel channel) {
		List<String> peers = new ArrayList<>();
		// Iterates over a copy of the partner list and skips central links and partners marked
		// TO_BE_REMOVED; each peer is given as "id:channel".
		for (LinkPartner partner : new ArrayList<>(channel.getLinkPartners())) {
			if (!partner.isCentralDeviceLink() && partner.getState() != LinkState.TO_BE_REMOVED) {
				peers.add(partner.getLinkPartnerID() + ":" + partner.getChannelIndex());
			}
		}
		return peers;
	}

	private void link(String sender, String receiver) {
		// Checks only the first argument's partner list, whatever the link roles, so a link found
		// from either end passes.
		if (!peers(channel(sender)).contains(receiver)) {
			throw new RpcFault(RpcFault.GENERIC_ERROR, "No link from " + sender + " to " + receiver);
		}
	}

	private LinkCommandDTO linkCommand(String sender, String receiver, BackendCommandType type) {
		IDevice device = device(sender);
		// The command goes through the sender's access point.
		return new LinkCommandDTO(apId(device), device.getID(), channelIndex(sender), CALLER_ID, nextRequestId(), type,
				device(receiver).getID(), channelIndex(receiver));
	}

	private static boolean isLinkParamset(String paramsetType) {
		// Any type other than MASTER or VALUES is taken as a peer address, so "FOO" reaches link()
		// and fails with "No link".
		return !"MASTER".equals(paramsetType) && !"VALUES".equals(paramsetType);
	}

	/** The parameters of a channel's paramset: MASTER, VALUES or, for a peer's address, the link's paramset. */
	private Collection<? extends AbstractParameter> parameters(String address, String paramsetType) {
		// VALUES uses the state description and an empty list when there is none.
		ChannelTypeDescription channelType = channel(address).getChannelDescription().getChannelTypeDescription();
		if ("VALUES".equals(paramsetType)) {
			return channelType.getStateDescription() != null ? channelType.getStateDescription().getParameters()
					: Collections.<AbstractParameter> emptyList();
		}
		if (isLinkParamset(paramsetType)) {
			link(address, paramsetType);
		}
		// MASTER uses the channel's configuration and a link uses the link configuration; a
		// missing description gives an empty list.
		ConfigurationDescription configuration = "MASTER".equals(paramsetType) ? channelType.getConfigurationDescription()
				: channelType.getLinkConfigurationDescription();
		return configuration != null ? configuration.getParameters() : Collections.<AbstractParameter> emptyList();
	}

	private static void putIfSet(Map<String, Object> struct, String key, Object value) {
		if (value != null) {
			struct.put(key, value);
		}
	}

	private int nextRequestId() {
		return requestIds.incrementAndGet();
	}

	/** Sends the backend command and waits for its answer; a failure, unless accepted, or no answer in time is a fault. */
	private JsonObject request(BaseCommandDTO command, BackendNotificationType... accepted) {
		CompletableFuture<JsonObject> answer = new CompletableFuture<>();
		// Registered before sending because the answer can arrive before get() is reached;
		// registered later, notification() would drop it.
		pending.put(command.getRequestId(), answer);
		try {
			vertx.eventBus().send("backend.command.hmip", command.toJson());
			JsonObject notification = answer.get(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			// A missing notification type is looked up as -1.
			BackendNotificationType type = BackendNotificationType.getByValue(notification.getInteger("notification.type", -1));
			if (FAILURES.contains(type) && !Arrays.asList(accepted).contains(type)) {
				// UNKNOWN_DEVICE gives -2, UNKNOWN_PARAMETER gives -5, and every other failure
				// gives the generic code, with the type name as message.
				throw new RpcFault(type == BackendNotificationType.UNKNOWN_DEVICE ? -2
						: type == BackendNotificationType.UNKNOWN_PARAMETER ? -5 : RpcFault.GENERIC_ERROR, type.name());
			}
			return notification;
		} catch (TimeoutException e) {
			throw new RpcFault(RpcFault.GENERIC_ERROR, "No answer to " + command.getCommandType() + " in time");
		} catch (InterruptedException | ExecutionException e) {
			// Interruption and a failed future both become a generic fault carrying the
			// exception's text.
			throw new RpcFault(RpcFault.GENERIC_ERROR, e.toString());
		} finally {
			pending.remove(command.getRequestId());
		}
	}

	private static RpcFault notSupported(String subject) {
		// Every unsupported call answers -6 with the subject appended to the shared prefix.
		return new RpcFault(-6, NOT_SUPPORTED + subject);
	}

	private static RpcFault noAccessPoint() {
		return new RpcFault(RpcFault.GENERIC_ERROR, "No access point");
	}
}
