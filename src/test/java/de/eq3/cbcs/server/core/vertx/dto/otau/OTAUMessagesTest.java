package de.eq3.cbcs.server.core.vertx.dto.otau;

import static org.junit.Assert.assertEquals;

import java.util.function.Function;

import org.junit.Test;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUNotificationType;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUOTAUFrameEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingDoUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUDeviceAbortedHandlerResponse;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.DTOAssert;

import io.vertx.core.json.JsonObject;

public class OTAUMessagesTest {

    private static final String AP = "3014F711A0000000000ABCDE";
    private static final String DEV = "3014F711A000001234567890";
    private static final byte[] FRAME = { 0x0A, 0x00, 0x55, (byte) 0xF0 };

    private static <T extends AbstractDataTransferObject> Function<JsonObject, T> as(T dto) {
        return json -> {
            dto.init(json);
            return dto;
        };
    }

    /** Notifications survive toJson and the update handler's reading: type first, then the device frame DTO. */
    @Test
    public void notificationsSurviveTheEventBus() {
        OTAUGenericDeviceDTO[] events = { new OTAUOTAUFrameEventDTO(AP, DEV, "event", -1, FRAME),
                new OTAUTransactionResponseMessageDTO(AP, DEV, "OTAU_HANDLER_1", 12, FRAME),
                new OTAUTransactionPendingUpdateDeviceEventDTO(AP, DEV),
                new OTAUTransactionPendingDoUpdateDeviceEventDTO(AP, DEV) };
        OTAUNotificationType[] types = { OTAUNotificationType.FIRMWARE_UPDATE_OTAU_FRAME_EVENT,
                OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE,
                OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT,
                OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT };
        for (int i = 0; i < events.length; i++) {
            assertEquals(types[i], as(new OTAUBaseNotificationDTO()).apply(events[i].toJson().copy()).getNotificationType());
            DTOAssert.assertSurvives(events[i],
                    as(events[i] instanceof OTAUGenericDeviceFrameDTO ? new OTAUGenericDeviceFrameDTO() : new OTAUGenericDeviceDTO()));
        }
    }

    /** Handler responses survive toJson; the response code of the base DTO tells which DTO to read. */
    @Test
    public void handlerResponsesSurviveTheEventBus() {
        OTAUBaseHandlerResponseDTO[] responses = {
                new OTAUBaseHandlerResponseDTO("handler-1", OTAUHandlerResponseCode.TASK_FINISHED),
                new OTAUDeviceAbortedHandlerResponse("handler-1", DEV) };
        for (OTAUBaseHandlerResponseDTO response : responses) {
            OTAUHandlerResponseCode code = as(new OTAUBaseHandlerResponseDTO()).apply(response.toJson().copy()).getResponseCode();
            assertEquals(response.getResponseCode(), code);
            DTOAssert.assertSurvives(response, as(code == OTAUHandlerResponseCode.DEVICE_ABORTED
                    ? new OTAUDeviceAbortedHandlerResponse() : new OTAUBaseHandlerResponseDTO()));
        }
    }

    /** Commands to the update subsystem and the firmware loader survive toJson, device type keys included. */
    @Test
    public void commandsSurviveTheEventBus() {
        DeviceTypeMapKey type = new DeviceTypeMapKey(0x0001, 0x0106);
        DTOAssert.assertSurvives(new OTAUBaseCommandDTO("Firmware.loader.file", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES),
                as(new OTAUBaseCommandDTO()));
        DTOAssert.assertSurvives(new OTAUGenericDeviceCommandDTO("event", 4, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE, AP, DEV),
                as(new OTAUGenericDeviceCommandDTO()));
        DTOAssert.assertSurvives(new OTAUDeviceTypeCommandDTO("Firmware.loader.file", -1,
                OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, type), as(new OTAUDeviceTypeCommandDTO()));
        DTOAssert.assertSurvives(new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, type),
                as(new FirmwareLoaderDeviceTypeCommandDTO()));
    }
}
