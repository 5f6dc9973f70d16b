/*
 * Runs over-the-air firmware updates from event bus messages. Commands mark devices for which a
 * newer image is loaded, and startNext then starts a handler on each affected access point for at
 * most one group of waiting devices. Handler responses, OTAU frames and backend notifications move
 * devices to their next state or start the next group. The handlers map, keyed by access point id,
 * is the record of running work and is checked before every start, and the suspended set keeps an
 * access point idle until its timer fires. Versions are compared packed into one int, and every
 * state change is published and persisted through setUpdateState.
 */
package de.eq3.cbcs.server.core.otau;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.handler.AbstractUpdateHandler;
import de.eq3.cbcs.server.core.otau.handler.EventListenerUnicastHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerMulticastHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerUnicastHandler;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUDeviceAbortedHandlerResponse;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The firmware update manager: compares the loaded firmware images with the firmware of the devices, keeps their
 * update state, runs one update handler per access point at a time (the coprocessor has one OTAU interval) and hands
 * the OTAU frames and backend notifications on to it.
 * <ul>
 * <li>Event listeners get their image when they wake up (the pending update event), one device per
 * {@link EventListenerUnicastHandler}.</li>
 * <li>All other devices are updated at once, one type per handler: a {@link PermanentListenerUnicastHandler} for one
 * device, a {@link PermanentListenerMulticastHandler} for several.</li>
 * </ul>
 * A device that has received its image is READY_FOR_UPDATE; after DEVICE_DO_UPDATE it reports the finished update
 * with an OTAU status frame (answer to UPDATE_DO, ACK) and is UP_TO_DATE with the new version.
 */
@WaitForCondition("persistent.data.loaded")
public class FirmwareUpdateManager extends AbstractVerticle {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateManager.class);

	/**
	 * Caller id of the DEVICE_DO_UPDATE commands this verticle sends.
	 */
	private static final String CALLER_ID = "firmware.update.manager";

	/** multicast data frames between two checks of the devices, the default of the multicast handler */
	private static final int MULTICAST_CHECK_INTERVAL = 20;

	/**
	 * Shared local maps looked up once in start; devices taken from them are changed in place
	 * here.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	private LocalMap<String, ShareableHMIPDevice> deviceMap;
	private LocalMap<DeviceTypeMapKey, FirmwareImage> firmwareMap;

	/** running handler per access point */
	private final Map<String, AbstractUpdateHandler> handlers = new HashMap<>();

	/** access points waiting for the end of a suspension */
	private final Set<String> suspended = new HashSet<>();

	@Override
	public void start() throws Exception {
		super.start();
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		firmwareMap = vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
		EventBus eventBus = vertx.eventBus();
		// Only the consumers are registered at start; updates begin with a check command or with
		// an ACCESS_POINT_CONNECTED notification.
		eventBus.<JsonObject> consumer("firmware.update.subsystem.command", this::handleCommand);
		eventBus.<JsonObject> consumer("firmware.update.notification", this::handleFirmwareNotification);
		eventBus.<JsonObject> consumer("firmware.update.handler.response", this::handleHandlerResponse);
		eventBus.<JsonObject> consumer("backend.notification.hmip", this::handleBackendNotification);
	}

	private void handleCommand(Message<JsonObject> message) {
		OTAUBaseCommandDTO command = new OTAUBaseCommandDTO();
		command.init(message.body());
		logger.debug("SYSTEM: firmware update command {} from {}", command.getCommandType(), command.getCallerId());
		// Collects the access points of all devices that check marks, then calls startNext once
		// for each, so a large check still runs one group at a time per access point.
		Set<String> accessPointIds = new HashSet<>();
		switch (command.getCommandType()) {
		case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES:
			for (ShareableHMIPDevice device : deviceMap.values()) {
				check(device, accessPointIds);
			}
			break;
		case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE:
			OTAUDeviceTypeCommandDTO typeCommand = new OTAUDeviceTypeCommandDTO();
			typeCommand.init(message.body());
			for (ShareableHMIPDevice device : deviceMap.values()) {
				if (typeCommand.getDeviceType().equals(typeKey(device))) {
					check(device, accessPointIds);
				}
			}
			break;
		case FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE:
			OTAUGenericDeviceCommandDTO deviceCommand = new OTAUGenericDeviceCommandDTO();
			deviceCommand.init(message.body());
			// An unknown device id is ignored.
			ShareableHMIPDevice device = deviceMap.get(deviceCommand.getDeviceId());
			if (device != null) {
				check(device, accessPointIds);
			}
			break;
		default:
			logger.warn("SYSTEM: unknown firmware update command {}", message.body());
			break;
		}
		for (String accessPointId : accessPointIds) {
			// No device is awake here, so only devices that are not event listeners can be picked.
			startNext(accessPointId, null);
		}
	}

	/**
	 * Marks the device for an update if a newer image of its type is loaded.
	 */
	private void check(HMIPDevice device, Set<String> accessPointIds) {
		FirmwareImage image = firmwareMap.get(typeKey(device));
		if (image == null || device.getAccessPoint() == null || !device.getDeviceType().isUpdatable()) {
			return;
		}
		// Packs the image version like the device's int firmware version, for example 1.2.3
		// becomes 0x010203 = 66051, so the two can be compared as ints.
		int version = packed(image.getVersion());
		HMIPDeviceFirmwareUpdateState state = device.getUpdateState();
		// Skips a device that is already at or above the image, one that is updating or waiting
		// for DO_UPDATE, and one that a running handler already holds.
		if (version <= device.getFirmwareVersion() || state == HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE
				|| state == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING || handlerOf(device.getID()) != null) {
			return;
		}
		device.setAvailableFirmwareVersion(version);
		// True when the last image sent to the device has this same version.
		boolean delivered = device.getDeliveringFirmwareVersion() == version;
		// A device that already holds this image completely stays READY_FOR_UPDATE and is not sent
		// the image again.
		if (delivered && state == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE) {
			return;
		}
		device.setFirmwareUpdatePending(true);
		// A device partway through delivering this version keeps DELIVER_FIRMWARE_IMAGE so that
		// start can continue it without a new update id; every other device goes back to
		// NEW_FIRMWARE_AVAILABLE.
		if (!delivered || state != HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
			setUpdateState(device, HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
		}
		// Only marked devices add their access point, so the caller starts handlers only where
		// there is work.
		accessPointIds.add(device.getAccessPoint().getID());
	}

	/**
	 * Starts a handler on the access point, if none runs there: for the event listener that is awake, else for the
	 * first type of the other devices waiting for their image. Event listeners wait for their wake-up.
	 */
	private void startNext(String accessPointId, HMIPDevice awake) {
		// Nothing starts when the access point is unknown, not connected, busy or suspended; a
		// duty cycle above MAX_AP_DUTYCYCLE suspends it instead.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		if (accessPoint == null || !accessPoint.isConnected() || handlers.containsKey(accessPointId)
				|| suspended.contains(accessPointId)) {
			return;
		}
		if (accessPoint.getDutyCycle() > AbstractUpdateHandler.MAX_AP_DUTYCYCLE) {
			suspend(accessPointId);
			return;
		}
		// The LinkedHashMap keeps types in the order their first device is met, and only the first
		// type is started; the others wait until the handler ends and startNext runs again.
		Map<DeviceTypeMapKey, List<HMIPDevice>> waiting = new LinkedHashMap<>();
		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
			if (device.isFirmwareUpdatePending() && firmwareMap.get(typeKey(device)) != null
					&& (isEventListener(device) ? device == awake : !isEventListener(awake))) {
				waiting.computeIfAbsent(typeKey(device), key -> new ArrayList<>()).add(device);
			}
		}
		if (!waiting.isEmpty()) {
			Map.Entry<DeviceTypeMapKey, List<HMIPDevice>> next = waiting.entrySet().iterator().next();
			start(accessPoint, firmwareMap.get(next.getKey()), next.getValue());
		}
	}

	/**
	 * Decides whether the group continues an interrupted delivery or starts again, which a single
	 * device that is not mid-delivery of this exact version forces.
	 */
	private void start(ShareableHMIPAccessPoint accessPoint, FirmwareImage image, List<HMIPDevice> devices) {
		int version = packed(image.getVersion());
		boolean restart = false;
		int updateId = 0;
		for (HMIPDevice device : devices) {
			restart |= device.getUpdateState() != HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE
					|| device.getDeliveringFirmwareVersion() != version;
			// Starts from the highest update id held by any device in the group.
			updateId = Math.max(updateId, device.getUpdateID());
		}
		if (restart) {
			// Update ids wrap within four bits, for example 3 becomes 4 and 15 becomes (15 + 1) &
			// 0x0F = 0; when continuing, the highest current id is kept.
			updateId = (updateId + 1) & 0x0F;
		}
		for (HMIPDevice device : devices) {
			// The whole group shares one id and one version and is in DELIVER_FIRMWARE_IMAGE
			// before the handler starts.
			device.setUpdateID((byte) updateId);
			device.setDeliveringFirmwareVersion(version);
			setUpdateState(device, HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
		}
		DeviceType deviceType = devices.get(0).getDeviceType();
		AbstractUpdateHandler handler;
		// The handler class is chosen from the first device and the group size; a group that
		// startNext builds for an awake event listener contains only that device.
		if (isEventListener(devices.get(0))) {
			handler = new EventListenerUnicastHandler(vertx, accessPoint, image, deviceType, (byte) updateId, devices);
		} else if (devices.size() == 1) {
			handler = new PermanentListenerUnicastHandler(vertx, accessPoint, image, deviceType, (byte) updateId, devices);
		} else {
			handler = new PermanentListenerMulticastHandler(vertx, accessPoint, image, deviceType, (byte) updateId, devices,
					MULTICAST_CHECK_INTERVAL);
		}
		logger.debug("AP {}: {} {} for {} device(s) of type {} to firmware {}", accessPoint.getID(), restart ? "starting" : "continuing",
				handler.getClass().getSimpleName(), devices.size(), deviceType.getLabel(), image.getVersion());
		handlers.put(accessPoint.getID(), handler);
		handler.start(restart);
	}

	/**
	 * Tries the access point again after the suspension time.
	 */
	private void suspend(String accessPointId) {
		// Set.add returns false for an access point that is already waiting, so only one timer
		// runs per access point.
		if (suspended.add(accessPointId)) {
			vertx.setTimer(AbstractUpdateHandler.SUSPENSION_TIME, timerId -> {
				suspended.remove(accessPointId);
				// After the wait the access point is tried again; if its duty cycle is still too
				// high, it is suspended again.
				startNext(accessPointId, null);
			});
		}
	}

	private void handleHandlerResponse(Message<JsonObject> message) {
		OTAUBaseHandlerResponseDTO response = new OTAUBaseHandlerResponseDTO();
		response.init(message.body());
		AbstractUpdateHandler handler = null;
		// Finds the handler by id among the running handlers; a response from a handler no longer
		// in the map, or one without a code, is dropped.
		for (AbstractUpdateHandler running : handlers.values()) {
			if (running.getHandlerId().equals(response.getHandlerId())) {
				handler = running;
			}
		}
		if (handler == null || response.getResponseCode() == null) {
			return;
		}
		String accessPointId = handler.getAccessPoint().getID();
		logger.debug("AP {}: update handler {} {}", accessPointId, handler.getHandlerId(), response.getResponseCode());
		switch (response.getResponseCode()) {
		// Every device of a finished handler holds the image, and the access point is free for its
		// next group.
		case TASK_FINISHED:
			for (String deviceId : handler.getDeviceIDs()) {
				ShareableHMIPDevice device = deviceMap.get(deviceId);
				if (device != null) {
					device.setFirmwareUpdatePending(false);
					setUpdateState(device, HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
				}
			}
			handlers.remove(accessPointId);
			startNext(accessPointId, null);
			break;
		case TASK_ABORTED:
			for (String deviceId : handler.getDeviceIDs()) {
				drop(deviceId);
			}
			handlers.remove(accessPointId);
			startNext(accessPointId, null);
			break;
		// Only this device leaves the update; the handler keeps running and stays registered.
		case DEVICE_ABORTED:
			OTAUDeviceAbortedHandlerResponse deviceAborted = new OTAUDeviceAbortedHandlerResponse();
			deviceAborted.init(message.body());
			drop(deviceAborted.getDeviceId());
			break;
		case TASK_SUSPENDED:
			// The devices keep DELIVER_FIRMWARE_IMAGE with the same version, so after the
			// suspension start sees no restart and continues with the same update id.
			handlers.remove(accessPointId);
			suspend(accessPointId);
			break;
		default:
			break;
		}
	}

	/**
	 * The device is left out of the update until the next check.
	 */
	private void drop(String deviceId) {
		ShareableHMIPDevice device = deviceMap.get(deviceId);
		if (device != null) {
			device.setFirmwareUpdatePending(false);
			device.incrementOtauErrorCount();
			setUpdateState(device, HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
		}
	}

	private void handleFirmwareNotification(Message<JsonObject> message) {
		OTAUBaseNotificationDTO notification = new OTAUBaseNotificationDTO();
		notification.init(message.body());
		// A notification without a known type is dropped before the device and handler are looked
		// up.
		if (notification.getNotificationType() == null) {
			return;
		}
		OTAUGenericDeviceDTO event = new OTAUGenericDeviceDTO();
		event.init(message.body());
		ShareableHMIPDevice device = deviceMap.get(event.getDeviceId());
		AbstractUpdateHandler handler = handlers.get(event.getAccessPointId());
		switch (notification.getNotificationType()) {
		case FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE:
		case FIRMWARE_UPDATE_OTAU_FRAME_EVENT:
			OTAUGenericDeviceFrameDTO frameEvent = new OTAUGenericDeviceFrameDTO();
			frameEvent.init(message.body());
			// A frame goes to the running handler if it answers one of the handler's transactions
			// or comes from one of its devices; otherwise it may be the report of a device
			// performing its update.
			if (handler != null && (handler.getCallerId().equals(frameEvent.getCallerId())
					|| handler.getDeviceIDs().contains(event.getDeviceId()))) {
				// Each handler listens on the queue named by this prefix plus its caller id.
				vertx.eventBus().send(AbstractUpdateHandler.HANDLER_NOTIFICATION_QUEUE_PREFIX + handler.getCallerId(),
						message.body());
			} else if (device != null && device.getUpdateState() == HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE) {
				checkUpdatePerformed(device, frameEvent.getFrameData());
			}
			break;
		case FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT:
			// the device is awake and waits for its image
			if (device != null) {
				// Passing the device as awake lets startNext pick this event listener, but only if
				// no handler is running on the access point.
				startNext(event.getAccessPointId(), device);
			}
			break;
		case FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT:
			// the device is awake and the update it was told to do can be sent
			vertx.eventBus().send("backend.command.hmip", new DeviceCommandDTO(event.getAccessPointId(), event.getDeviceId(),
					CALLER_ID, -1, BackendCommandType.DEVICE_DO_UPDATE).toJson());
			break;
		default:
			break;
		}
	}

	/**
	 * After the update the device reports the finished UPDATE_DO: it runs the delivered firmware now.
	 */
	private void checkUpdatePerformed(ShareableHMIPDevice device, byte[] frameData) {
		try {
			// A frame that is not an OTAU frame throws on the cast and is logged as not parsable.
			OTAUFrame frame = (OTAUFrame) HomeMaticIPFrameFactory.parseFrameData(frameData);
			// Only answers to UPDATE_DO count; any other OTAU frame leaves the device
			// PERFORMING_UPDATE.
			if (frame.getAnswer() == null || frame.getAnswer().getAnswerToFrameType() != OTAUFrameType.UPDATE_DO) {
				return;
			}
			if (frame.getAnswer().getStatusType() == OTAUFrameAnswerStatusType.ACK) {
				logger.debug("AP {}: Device {} runs firmware {} now", device.getAccessPoint().getID(), device.getID(),
						new FirmwareVersion(device.getDeliveringFirmwareVersion()));
				// The delivered version becomes the device's version, and the device switches type
				// if the type list maps that version to a different type.
				device.setFirmwareVersion(device.getDeliveringFirmwareVersion());
				ShareableDeviceTypeList types = vertx.sharedData()
						.<DeviceTypeMapKey, ShareableDeviceTypeList> getLocalMap("devicemanagement.hmip.devicetypes").get(typeKey(device));
				DeviceType type = types == null ? null : types.getDeviceTypeByVersion(device.getFirmwareVersion());
				if (type != null && !type.equals(device.getDeviceType())) {
					device.updateDeviceTypeAndDescription(type);
				}
			} else {
				// A non-ACK status keeps the old version and counts an error. The device becomes
				// UP_TO_DATE either way, and the check below marks it again if the image is still
				// newer.
				device.incrementOtauErrorCount();
			}
			setUpdateState(device, HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
			Set<String> accessPointIds = new HashSet<>();
			// Checking again lets a device that did not take the update, or one for which a newer
			// image is now loaded, start its next update right away.
			check(device, accessPointIds);
			for (String accessPointId : accessPointIds) {
				startNext(accessPointId, null);
			}
		} catch (Exception e) {
			logger.warn("AP {}: OTAU frame of device {} could not be parsed", device.getAccessPoint().getID(), device.getID(), e);
		}
	}

	/**
	 * Hands the notifications about the access point of a running handler on to it: those to its transactions, those
	 * about the OTAU interval, about the access point and about its devices.
	 */
	private void handleBackendNotification(Message<JsonObject> message) {
		JsonObject json = message.body();
		String accessPointId = json.getString("accesspoint.id");
		// A notification without an access point id is never passed to a handler.
		AbstractUpdateHandler handler = accessPointId == null ? null : handlers.get(accessPointId);
		BaseNotificationDTO notification = new BaseNotificationDTO();
		notification.init(json);
		if (handler != null) {
			String deviceId = json.getString("device.id");
			// Forwarded when the notification answers the handler's caller id, has no device id
			// (so it concerns the access point or the OTAU interval), or names one of the
			// handler's devices.
			if (handler.getCallerId().equals(notification.getCallerId()) || deviceId == null
					|| handler.getDeviceIDs().contains(deviceId)) {
				vertx.eventBus().send(AbstractUpdateHandler.BACKEND_NOTIFICATION_QUEUE_PREFIX + handler.getCallerId(), json);
			}
		} else if (notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_CONNECTED) {
			// With no handler running, a newly connected access point starts any pending updates
			// of devices that are not event listeners.
			startNext(accessPointId, null);
		}
	}

	private void setUpdateState(HMIPDevice device, HMIPDeviceFirmwareUpdateState state) {
		// An unchanged state is neither published nor persisted; a change is announced and the
		// whole device is saved.
		if (device.getUpdateState() == state) {
			return;
		}
		device.setUpdateState(state);
		vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(device.getAccessPoint().getID(),
				device.getID(), "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, state.name()).toJson());
		vertx.eventBus().send("persistence.hmip",
				new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
	}

	/**
	 * Used by check to skip devices that a running handler already holds; it searches all handlers
	 * one by one.
	 */
	private AbstractUpdateHandler handlerOf(String deviceId) {
		for (AbstractUpdateHandler handler : handlers.values()) {
			if (handler.getDeviceIDs().contains(deviceId)) {
				return handler;
			}
		}
		return null;
	}

	private static boolean isEventListener(HMIPDevice device) {
		// Both event listener modes count, and null counts as not an event listener, which
		// startNext relies on when no device is awake.
		return device != null && (device.getListenerMode() == ListenerMode.EVENT_LISTENER
				|| device.getListenerMode() == ListenerMode.EVENT_LISTENER_WITH_POWER_SAVE);
	}

	/**
	 * Key built from manufacturer code and type id, shared by the firmware image map and the
	 * device type map.
	 */
	private static DeviceTypeMapKey typeKey(HMIPDevice device) {
		return new DeviceTypeMapKey(device.getDeviceType().getManufacturerCode(), device.getDeviceType().getId());
	}

	private static int packed(FirmwareVersion version) {
		// Major, minor and patch take one byte each, for example 2.0.15 packs to 0x02000F =
		// 131087, so ordering holds only while each part stays below 256.
		return version.getMajor() << 16 | version.getMinor() << 8 | version.getPatch();
	}
}
