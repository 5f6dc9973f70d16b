/*
 * Keeps HomeMatic IP server state as one pretty-printed JSON file per id, at
 * <dir>/<collection>/<id>.json, and answers persistence commands from the event bus. At start it
 * reads the black list, the access points and the devices into shared local maps before it
 * registers the consumer, so commands are handled only after loading. Each command reads a whole
 * file, changes it in memory and writes it back. Device records are built and restored by
 * reflection over HMIPDevice getters and setters. Configuration and link values live in a separate
 * file per device, split into stored and pending sections.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.persistence.Entity;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;

/**
 * The persistence on <code>persistence.hmip</code>: keeps access points, devices, their (pending) configurations and
 * links, network key exchange data and the black list as JSON files under <code>Persistence.Dir</code>. Devices are
 * written and read through the {@link Entity}/{@link Property} annotations of {@link HMIPDevice}. At start it loads the
 * access points and devices into the shared maps and fulfils <code>persistent.data.loaded</code>. Deploy it as one
 * worker instance: it works on the files one command after the other.
 */
public class PersistenceHandler extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(PersistenceHandler.class);

	/**
	 * Each collection name is also the name of a sub-directory of the persistence directory.
	 */
	private static final String ACCESS_POINTS = "accesspoints";
	private static final String CONFIGURATIONS = "configurations";
	private static final String NETWORK_KEYS = "networkkeys";
	private static final String BLACK_LIST = "blacklist";

	/** sections of a device's configuration file */
	private static final String CONFIGURATION = "configuration";
	/**
	 * In a configurations file, each of these sections maps a channel key such as "0", or a link
	 * key such as "1/D/2", to an object of parameter values.
	 */
	private static final String PENDING_CONFIGURATION = "pendingConfiguration";
	private static final String LINK = "link";
	private static final String PENDING_LINK = "pendingLink";
	private static final String LINKS = "links";

	private File directory;

	private String deviceCollection;

	@Override
	public void start() throws Exception {
		// The default "persistence" is resolved against the process's working directory.
		directory = new File(ServiceProperties.get("Persistence.Dir", "persistence"));
		deviceCollection = HMIPDevice.class.getAnnotation(Entity.class).collection();
		loadPersistentData();
		// Registered only after loadPersistentData returns, so no command can see half-loaded
		// maps.
		vertx.eventBus().<JsonObject> consumer("persistence.hmip", this::handle);
	}

	/**
	 * Loads the black list, the access points and their devices into the shared maps.
	 */
	@EnsuresCondition("persistent.data.loaded")
	private void loadPersistentData() throws Exception {
		final LocalMap<String, ShareableAccessPointBlackListItem> blackList = vertx.sharedData()
				.getLocalMap("server.hmip.core.access.point.blacklist");
		// The whole black list is one file, blacklist/blacklist.json, with one entry per access
		// point id.
		for (final Map.Entry<String, Object> item : read(BLACK_LIST, BLACK_LIST)) {
			final JsonObject json = (JsonObject) item.getValue();
			final ShareableAccessPointBlackListItem blackListItem = new ShareableAccessPointBlackListItem(item.getKey(),
					json.getLong(ShareableAccessPointBlackListItem.TIMESTAMP), 0,
					ShareableAccessPointBlackListItem.BlackListReason.valueOf(json.getString(ShareableAccessPointBlackListItem.REASON)));
			blackListItem.setReasonData(json.getString(ShareableAccessPointBlackListItem.REASON_DATA));
			blackList.put(item.getKey(), blackListItem);
		}
		// Access points are loaded before devices, because each device is attached to its access
		// point from this map.
		final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		for (final String accessPointId : list(ACCESS_POINTS)) {
			final JsonObject json = read(ACCESS_POINTS, accessPointId);
			final ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, accessPointId);
			accessPoint.setAddress(json.getString("address"));
			accessPoint.setFirstConnectTimestamp(json.getLong("firstConnectTimestamp", 0L));
			accessPoint.setSecurityCounterOffset(json.getLong("securityCounterOffset", 0L));
			// A file without an exchange state loads as BACKUP_NEEDED.
			accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.valueOf(
					json.getString("nwkExchangeState", AccessPointNetworkKeyExchangeState.BACKUP_NEEDED.name())));
			accessPoints.put(accessPointId, accessPoint);
		}
		final LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		for (final String deviceId : list(deviceCollection)) {
			final JsonObject record = read(deviceCollection, deviceId);
			final ShareableHMIPAccessPoint accessPoint = accessPoints.get(record.getString("accessPointId"));
			ShareableHMIPDevice device = null;
			// An unreadable record, for example one missing a numeric field, is logged and skipped
			// so that loading goes on.
			try {
				device = readDevice(record);
			} catch (final Exception e) {
				logger.error("SYSTEM: device " + deviceId + " not readable", e);
			}
			// Devices of unknown access points, and devices whose type is unknown (readDevice
			// returns null), are skipped with a warning.
			if (accessPoint == null || device == null) {
				logger.warn("SYSTEM: device {} of access point {} not loaded", deviceId, record.getString("accessPointId"));
				continue;
			}
			devices.put(deviceId, device);
			// The stored configuration of channel 0 is handed to the access point; it is empty if
			// none was saved.
			accessPoint.addExistingDevice(device, section(deviceId, CONFIGURATION).getJsonObject("0", new JsonObject()));
		}
		logger.info("SYSTEM: {} access points and {} devices loaded from {}", accessPoints.size(), devices.size(), directory);
		Condition.fulfilled(this);
	}

	private void handle(final Message<JsonObject> message) {
		final PersistenceCommandType commandType = PersistenceCommandType
				.getByValue(message.body().getString("persistence.command"));
		final PersistenceBaseCommandDTO command = (PersistenceBaseCommandDTO) commandType.getCommandDTO();
		command.init(message.body());
		logger.trace("persistence command {}", commandType);
		try {
			final JsonObject reply = handle(commandType, command);
			// Only the load commands can return null, and each such reply is sent as a 404
			// failure.
			if (reply == null) {
				message.fail(404, "no data for " + message.body());
			} else {
				message.reply(reply);
			}
		} catch (final Exception e) {
			logger.error("persistence command " + message.body() + " failed", e);
			// Any exception from a command is sent as a 500 failure carrying the exception text.
			message.fail(500, String.valueOf(e));
		}
	}

	/**
	 * @return the reply: the loaded values, an empty object after a change, or null if there is nothing to load
	 */
	private JsonObject handle(final PersistenceCommandType commandType, final PersistenceBaseCommandDTO command) throws Exception {
		// Change commands break out of the switch and reply with an empty object; load commands
		// return their data directly.
		switch (commandType) {
		case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
		case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
			saveAccessPoint(((PersistenceAccessPointCommandDTO) command).getAccessPointId());
			break;
		// Deleting an access point also removes its key exchange file; device files are not
		// touched here.
		case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
			delete(ACCESS_POINTS, ((PersistenceAccessPointCommandDTO) command).getAccessPointId());
			delete(NETWORK_KEYS, ((PersistenceAccessPointCommandDTO) command).getAccessPointId());
			break;
		case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA: {
			final PersistenceAccessPointNetworkKeyExchangeCommandDTO keyCommand = (PersistenceAccessPointNetworkKeyExchangeCommandDTO) command;
			write(NETWORK_KEYS, keyCommand.getAccessPointId(), keyCommand.getKeyExchangeDTO().toJson());
			break;
		}
		case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA: {
			final JsonObject keys = read(NETWORK_KEYS, ((PersistenceAccessPointCommandDTO) command).getAccessPointId());
			// A missing file reads as an empty object, so absent key data is replied to as a 404.
			return keys.isEmpty() ? null : keys;
		}
		case PERSISTENCE_COMMAND_SAVE_BLACKLIST:
			saveBlackList();
			break;
		case PERSISTENCE_COMMAND_SAVE_DEVICE:
			saveDevice(((PersistenceDeviceCommandDTO) command).getDeviceId());
			break;
		case PERSISTENCE_COMMAND_DELETE_DEVICE:
			// The device record and its whole configurations file are removed.
			delete(deviceCollection, ((PersistenceDeviceCommandDTO) command).getDeviceId());
			delete(CONFIGURATIONS, ((PersistenceDeviceCommandDTO) command).getDeviceId());
			break;
		case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
			return values(CONFIGURATION, (PersistenceDeviceChannelCommandDTO) command, key((PersistenceDeviceChannelCommandDTO) command));
		case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
			return values(PENDING_CONFIGURATION, (PersistenceDeviceChannelCommandDTO) command, key((PersistenceDeviceChannelCommandDTO) command));
		case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION: {
			final PersistenceDeviceChannelValuesCommandDTO values = (PersistenceDeviceChannelValuesCommandDTO) command;
			saveValues(values.getDeviceId(), CONFIGURATION, PENDING_CONFIGURATION, key(values), values.getValues());
			// After storing written values, the device's pending flag is cleared and its record
			// saved only if every channel in the pending section is empty. Example: pending
			// {"0":{},"1":{"a":2}} keeps the flag; once channel 1 is {} it is cleared. With no
			// pending section at all, allMatch on the empty stream is true, so the flag is cleared
			// too.
			final HMIPDevice device = vertx.sharedData().<String, HMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(values.getDeviceId());
			if (device != null && section(values.getDeviceId(), PENDING_CONFIGURATION).stream().allMatch(channel -> ((JsonObject) channel.getValue()).isEmpty())) {
				device.setDeviceConfigPending(false); // nothing left to write
				saveDevice(values.getDeviceId());
			}
			break;
		}
		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION: {
			final PersistenceDeviceChannelValuesCommandDTO values = (PersistenceDeviceChannelValuesCommandDTO) command;
			// Only the plain command optimizes; the WITHOUT_OPTIMIZATION variant keeps every given
			// value pending, even one equal to the stored value.
			savePendingValues(values.getDeviceId(), CONFIGURATION, PENDING_CONFIGURATION, key(values), values.getValues(),
					commandType == PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION);
			break;
		}
		case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
			// Adding a link only rewrites the device record, whose links array is rebuilt from the
			// channels' link partners.
			saveDevice(((PersistenceDeviceLinkCommandDTO) command).getDeviceId());
			break;
		case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK: {
			final PersistenceDeviceLinkCommandDTO link = (PersistenceDeviceLinkCommandDTO) command;
			final JsonObject configuration = read(CONFIGURATIONS, link.getDeviceId());
			// The link's values are removed from both sections. When a section is missing,
			// getJsonObject hands back a detached default, so that remove changes nothing.
			configuration.getJsonObject(LINK, new JsonObject()).remove(linkKey(link));
			configuration.getJsonObject(PENDING_LINK, new JsonObject()).remove(linkKey(link));
			write(CONFIGURATIONS, link.getDeviceId(), configuration);
			saveDevice(link.getDeviceId());
			break;
		}
		case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
			return values(LINK, (PersistenceDeviceLinkCommandDTO) command, linkKey((PersistenceDeviceLinkCommandDTO) command));
		case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
			return values(PENDING_LINK, (PersistenceDeviceLinkCommandDTO) command, linkKey((PersistenceDeviceLinkCommandDTO) command));
		case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK: {
			final PersistenceDeviceLinkValuesCommandDTO values = (PersistenceDeviceLinkValuesCommandDTO) command;
			saveValues(values.getDeviceId(), LINK, PENDING_LINK, linkKey(values), values.getValues());
			break;
		}
		case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK: {
			final PersistenceDeviceLinkValuesCommandDTO values = (PersistenceDeviceLinkValuesCommandDTO) command;
			// Pending link values are always optimized against the stored link values.
			savePendingValues(values.getDeviceId(), LINK, PENDING_LINK, linkKey(values), values.getValues(), true);
			break;
		}
		default:
			throw new IllegalArgumentException("persistence command not supported: " + commandType);
		}
		return new JsonObject();
	}

	/**
	 * An access point missing from the shared map writes nothing and still replies with success.
	 */
	private void saveAccessPoint(final String accessPointId) throws IOException {
		final ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		if (accessPoint != null) {
			write(ACCESS_POINTS, accessPointId, new JsonObject().put("accessPointId", accessPointId).put("address", accessPoint.getAddress())
					.put("firstConnectTimestamp", accessPoint.getFirstConnectTimestamp())
					.put("securityCounterOffset", accessPoint.getSecurityCounterOffset())
					.put("nwkExchangeState", accessPoint.getNwkExchangeState().name()));
		}
	}

	/**
	 * The file is rebuilt from the whole map, so entries removed from the map also disappear from
	 * the file.
	 */
	private void saveBlackList() throws IOException {
		final LocalMap<String, ShareableAccessPointBlackListItem> blackList = vertx.sharedData()
				.getLocalMap("server.hmip.core.access.point.blacklist");
		final JsonObject json = new JsonObject();
		for (final ShareableAccessPointBlackListItem item : blackList.values()) {
			json.put(item.getAccessPointId(), new JsonObject().put(ShareableAccessPointBlackListItem.TIMESTAMP, item.getTimestamp())
					.put(ShareableAccessPointBlackListItem.REASON, item.getReason().name())
					.put(ShareableAccessPointBlackListItem.REASON_DATA, item.getReasonData()));
		}
		write(BLACK_LIST, BLACK_LIST, json);
	}

	/**
	 * Writes the device's annotated properties and the link partners of its channels.
	 */
	private void saveDevice(final String deviceId) throws Exception {
		// An unknown device writes nothing; the caller still gets an empty object, which counts as
		// success.
		final HMIPDevice device = vertx.sharedData().<String, HMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(deviceId);
		if (device == null) {
			logger.warn("device {} not saved: unknown", deviceId);
			return;
		}
		final JsonObject record = new JsonObject();
		// Every public getter with @Property or @Properties adds fields to the record. One getter
		// can add several fields, each named by its annotation.
		for (final Method getter : HMIPDevice.class.getMethods()) {
			for (final Property property : properties(getter)) {
				Object value = getter.invoke(device);
				// For an embedded property, the named subproperty getter is called on the returned
				// object; a null value is stored as null.
				if (property.embedded() && value != null) {
					value = value.getClass().getMethod(property.subproperty()).invoke(value);
				}
				record.put(property.name(), value);
			}
		}
		final JsonArray links = new JsonArray();
		// The channel is stored by its position in the channel list; readDevice uses that index to
		// find the channel again.
		for (int channelIndex = 0; channelIndex < device.getChannelList().size(); channelIndex++) {
			for (final LinkPartner linkPartner : device.getChannel(channelIndex).getLinkPartners()) {
				links.add(new JsonObject().put("channel", channelIndex).put("partner", linkPartner.getLinkPartnerID())
						.put("partnerChannel", linkPartner.getChannelIndex()).put("address", linkPartner.getAddress())
						.put("state", linkPartner.getState().name()));
			}
		}
		write(deviceCollection, deviceId, record.put(LINKS, links));
	}

	/**
	 * @return the device of the record, its device type looked up in <code>devicemanagement.hmip.devicetypes</code>;
	 *         null if the type is unknown
	 */
	private ShareableHMIPDevice readDevice(final JsonObject record) throws Exception {
		// getInteger returns a boxed value, so a record without firmwareVersion throws a
		// NullPointerException here, which loadPersistentData catches.
		final int firmwareVersion = record.getInteger("firmwareVersion");
		final ShareableDeviceTypeList deviceTypes = vertx.sharedData()
				.<DeviceTypeMapKey, ShareableDeviceTypeList> getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(record.getInteger("deviceManufacturer"), record.getInteger("deviceType")));
		// The type list is found by manufacturer and type; the firmware version then selects one
		// entry from it. A miss at either step means the device cannot be built.
		final DeviceType deviceType = deviceTypes == null ? null : deviceTypes.getDeviceTypeByVersion(firmwareVersion);
		if (deviceType == null) {
			return null;
		}
		// The constructor needs these fields, so they are read directly from the record; the
		// annotated properties are applied afterwards.
		final ShareableHMIPDevice device = new ShareableHMIPDevice(record.getString("deviceId"),
				(HMIPDeviceDescription) deviceType.getDeviceDescription(), record.getString("deviceAddress"), firmwareVersion,
				record.getInteger("securityCounter"), (byte) 0, ListenerMode.getByValue(record.getInteger("listenerMode")), deviceType);
		for (final Method getter : HMIPDevice.class.getMethods()) {
			for (final Property property : properties(getter)) {
				final Method setter = setter(getter);
				final Object value = record.getValue(property.name());
				// A property with no matching setter, or with no value in the record, keeps
				// whatever the constructor set.
				if (setter == null || value == null) {
					continue;
				}
				final Class<?> type = setter.getParameterTypes()[0];
				if (type.isEnum()) {
					// Enums are restored through a static getByValue(int) on the enum type. If
					// that method is missing, getMethod throws and the whole device is reported
					// unreadable.
					setter.invoke(device, type.getMethod("getByValue", int.class).invoke(null, ((Number) value).intValue()));
				} else if (type == byte.class) {
					// JSON numbers come back as whatever Number type the parser chose, so they are
					// converted to the setter's primitive type.
					setter.invoke(device, ((Number) value).byteValue());
				} else if (type == int.class) {
					setter.invoke(device, ((Number) value).intValue());
				} else if (type == long.class) {
					setter.invoke(device, ((Number) value).longValue());
				} else if (type == boolean.class || type == String.class) {
					// Setters of any other parameter type are skipped without an error.
					setter.invoke(device, value);
				}
			}
		}
		// A record without a links array restores no link partners.
		for (final Object element : record.getJsonArray(LINKS, new JsonArray())) {
			final JsonObject link = (JsonObject) element;
			final IChannel channel = device.getChannel(link.getInteger("channel"));
			final LinkPartner linkPartner = new LinkPartner(link.getString("partner"), link.getInteger("partnerChannel"),
					link.getString("address"));
			linkPartner.setState(LinkState.valueOf(link.getString("state")));
			channel.addLinkPartner(linkPartner);
		}
		return device;
	}

	private static Property[] properties(final Method getter) {
		if (getter.isAnnotationPresent(Properties.class)) {
			return getter.getAnnotation(Properties.class).value();
		}
		return getter.isAnnotationPresent(Property.class) ? new Property[] { getter.getAnnotation(Property.class) } : new Property[0];
	}

	/**
	 * @return the setter of the getter's property, null if there is none
	 */
	private static Method setter(final Method getter) {
		// For example, getFoo and isFoo both map to setFoo. If several one-argument methods share
		// that name, the first one that getMethods lists is used.
		final String name = "set" + getter.getName().replaceFirst("^(get|is)", "");
		for (final Method method : HMIPDevice.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1) {
				return method;
			}
		}
		return null;
	}

	private static String key(final PersistenceDeviceChannelCommandDTO command) {
		// Example: channel 3 gives the key "3".
		return String.valueOf(command.getChannelIndex());
	}

	private static String linkKey(final PersistenceDeviceLinkCommandDTO command) {
		// Example: channel 1 linked to channel 2 of device D gives "1/D/2".
		return command.getChannelIndex() + "/" + command.getSecondDeviceId() + "/" + command.getSecondChannelIndex();
	}

	/**
	 * @return the values stored in the section of the device's configuration file under the channel (and link)
	 */
	private JsonObject values(final String section, final PersistenceDeviceChannelCommandDTO command, final String key)
			throws IOException {
		// A missing file, section or key yields an empty object, never null, so these load
		// commands reply with {} rather than a 404.
		return section(command.getDeviceId(), section).getJsonObject(key, new JsonObject());
	}

	private JsonObject section(final String deviceId, final String section) throws IOException {
		// The file is read afresh on each call, so the result reflects the last write.
		return read(CONFIGURATIONS, deviceId).getJsonObject(section, new JsonObject());
	}

	/**
	 * Stores values that were written to the device; those pending with the same value are no longer pending.
	 */
	private void saveValues(final String deviceId, final String section, final String pendingSection, final String key,
			final Map<String, Object> values) throws IOException {
		// Example: with pending {"a":1,"b":2} and written values {"a":1,"b":3}, stored gets a=1
		// and b=3; a leaves pending, while b=2 stays pending because it differs.
		final JsonObject configuration = read(CONFIGURATIONS, deviceId);
		final JsonObject stored = child(child(configuration, section), key);
		final JsonObject pending = child(child(configuration, pendingSection), key);
		// The map is wrapped in a JsonObject so that it is iterated as JSON key-value entries.
		for (final Map.Entry<String, Object> value : new JsonObject(values)) {
			stored.put(value.getKey(), value.getValue());
			if (pending.containsKey(value.getKey()) && Objects.equals(pending.getValue(value.getKey()), value.getValue())) {
				pending.remove(value.getKey());
			}
		}
		write(CONFIGURATIONS, deviceId, configuration);
	}

	/**
	 * Stores values still to be written to the device; optimized, values equal to the stored ones are not pending.
	 */
	private void savePendingValues(final String deviceId, final String section, final String pendingSection, final String key,
			final Map<String, Object> values, final boolean optimize) throws IOException {
		final JsonObject configuration = read(CONFIGURATIONS, deviceId);
		final JsonObject stored = child(child(configuration, section), key);
		final JsonObject pending = child(child(configuration, pendingSection), key);
		for (final Map.Entry<String, Object> value : new JsonObject(values)) {
			// Example: with stored {"a":1} and new values {"a":1,"b":2}, the optimized path drops
			// a from pending and adds b=2; without optimization, both a and b become pending.
			if (optimize && Objects.equals(stored.getValue(value.getKey()), value.getValue())) {
				pending.remove(value.getKey());
			} else {
				pending.put(value.getKey(), value.getValue());
			}
		}
		write(CONFIGURATIONS, deviceId, configuration);
	}

	private static JsonObject child(final JsonObject parent, final String key) {
		// A missing section or key is created inside the parent, so values put into the returned
		// object are written with the configuration that follows.
		if (!parent.containsKey(key)) {
			parent.put(key, new JsonObject());
		}
		return parent.getJsonObject(key);
	}

	private File file(final String collection, final String id) {
		return new File(new File(directory, collection), id + ".json");
	}

	private String[] list(final String collection) {
		// File.list returns null when the directory does not exist or cannot be read; that case
		// yields no ids.
		final String[] names = new File(directory, collection).list((dir, name) -> name.endsWith(".json"));
		if (names == null) {
			return new String[0];
		}
		for (int i = 0; i < names.length; i++) {
			// Example: "abc.json" becomes the id "abc".
			names[i] = names[i].substring(0, names[i].length() - ".json".length());
		}
		return names;
	}

	private JsonObject read(final String collection, final String id) throws IOException {
		final File file = file(collection, id);
		// A missing file reads as an empty object, so callers treat a missing file as an empty
		// one.
		return file.isFile() ? new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JsonObject();
	}

	private void write(final String collection, final String id, final JsonObject json) throws IOException {
		final File file = file(collection, id);
		// Creates the collection directory on the first write; the file is then replaced as a
		// whole.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.encodePrettily().getBytes(StandardCharsets.UTF_8));
	}

	private void delete(final String collection, final String id) throws IOException {
		// Deleting a file that does not exist is not an error.
		Files.deleteIfExists(file(collection, id).toPath());
	}
}
