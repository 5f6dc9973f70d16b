/*
 * Collects, as string constants, the JSON keys, event bus queue addresses and shared map names
 * that the backend's DTOs and handlers agree on. JSON_ELEMENT_ values name fields inside a DTO's
 * JSON form, QUEUE_ values are event bus addresses and SHARED_MAP_ values name cluster maps.
 * Further identifiers, such as JSON_ELEMENT_DEVICE_VERSION, are inherited from
 * CommonEventBusIdentifier. Sender and receiver find each other only by these strings, so changing
 * a value here silently disconnects any peer that still uses the old one.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

/**
 * Identifies all DTO objects and queue names which must be unique in backend system.
 */
public interface EventBusObjectIdentifier extends CommonEventBusIdentifier
{
    /**
     * The DTOs in this package write the literal strings "frame.data" and "frame.timestamp"
     * instead of these constants, so a changed value here would not reach IncomingFrameDTO.
     */
    String JSON_ELEMENT_FRAME_DATA = "frame.data";
    String JSON_ELEMENT_FRAME_TIMESTAMP = "frame.timestamp";

    /**
     * These keys are read and written by the inclusion key server DTOs. The base, request and
     * response classes each use a share of them and build one flat JSON object, and put replaces
     * an existing key, so each key must stay distinct from all the others in that object.
     */
    String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP = "inclusion.networkkey.encrypted.ap";
    String JSON_ELEMENT_INCLUSION_NONCE_AP = "inclusion.nonce.ap";
    String JSON_ELEMENT_INCLUSION_JD_ADDRESS = "inclusion.joining.device.address";
    String JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS = "inclusion.joining.device.newaddress";
    String JSON_ELEMENT_INCLUSION_OTK_MIC = "inclusion.mic.otk";
    String JSON_ELEMENT_INCLUSION_OTK = "inclusion.otk";
    String JSON_ELEMENT_INCLUSION_MIC_JD = "inclusion.mic.jd";
    String JSON_ELEMENT_INCLUSION_NONCE_JD = "inclusion.nonce.jd";
    String JSON_ELEMENT_INCLUSION_NONCE_KS = "inclusion.nonce.ks";

    String JSON_ELEMENT_INCLUSION_NWK_MIC = "inclusion.networkkey.mic";
    String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD = "inclusion.networkkey.encrypted.jd";
    String JSON_ELEMENT_INCLUSION_JD_SGTIN = "inclusion.joining.device.id";
    String JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE = "inclusion.joining.device.operation.mode";
    String JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL = "inclusion.key.mode.local";
    String JSON_ELEMENT_INCLUSION_ACCEPTED = "inclusion.accepted";
    String JSON_ELEMENT_PERSISTENCE_COMMAND = "persistence.command";

    String JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND = "firmwareupdate.command";
    String JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION = "firmwareupdate.notification";
    String JSON_ELEMENT_FIRMWARE_UPDATE_LOAD_SELECTION = "firmwareupdate.loadselection";
    String JSON_ELEMENT_ACCESS_POINT_COMMAND_FIRMWARE_UPDATE = "access.point.command.firmware.update";
    String JSON_ELEMENT_ACCESS_POINT_COMMAND_CLOSE_CONNECTION = "access.point.command.close.connection";
    String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_TYPE = "backend.rfd.event.proxy.command.type";
    String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_VALUE = "backend.rfd.event.proxy.command.value";

    /**
     * These are two distinct addresses, one named for key server requests and the other for
     * responses, so a listener on one never sees messages posted to the other.
     */
    String QUEUE_KEYSERVER_RESPONSE_HMIP = "keyserver.in.hmip";
    String QUEUE_KEYSERVER_REQUEST_HMIP = "keyserver.out.hmip";

    String QUEUE_RF_OUT_HMIP = "rf.out.hmip";
    String QUEUE_RF_IN_HMIP = "rf.in.hmip";
    String QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND = "firmware.update.loader.command";
    String QUEUE_FIRMWARE_UPDATE_HANDLER_RESPONSE = "firmware.update.handler.response";
    String QUEUE_FIRMWARE_UPDATE_NOTIFICATION = "firmware.update.notification";
    String QUEUE_FIRMWARE_UPDATE_SUB_COMMAND = "firmware.update.subsystem.command";
    String QUEUE_TRANSACTION_SUBSYSTEM = "transaction.subsystem";
    String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";
    String QUEUE_PERSISTENCE_HMIP_PROXY_CONTROL = "persistence.hmip.proxy.control";
    String QUEUE_HAP_OUTGOING_DIRECT_CALLS = "access.point.outgoing.direct.calls";
    String QUEUE_RFD_EVENT_PROXY_CONTROL = "backend.rfd.event.proxy.control";


    // (HMIP additions)
    // (cluster wide access to HMIP specific data)
    String SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER = "localserver.hmip.trx.comm.adapter";
    /**
     * A shared map is found purely by its name, so every node must use the same string to see the
     * same entries.
     */
    String SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT = "devicemanagement.hmip.accesspoints";
    String SHARED_MAP_HMIP_DEVICEID_DEVICE = "devicemanagement.hmip.devices";
    String SHARED_MAP_HMIP_DEVICETYPES = "devicemanagement.hmip.devicetypes";
    String SHARED_MAP_HMIP_FIRMWARE_IMAGES = "server.core.vertx.firmwareimages";
    String SHARED_MAP_LEGACY_RESPONSE_QUEUE = "legacy.response.queue";

    String SHARED_MAP_LEGACY_CLIENTS = "legacy.clients";

    String SHARED_MAP_HMIP_DEVICEID_KEY            = "devicemanagment.hmip.devices.keys";


    // shutdown scheduler task queue
    String QUEUE_BACKEND_SCHEDULER_SHUTDOWN = "scheduler.shutdown";

    String QUEUE_NAME_HAP_CONNECTION_TERMINATE = "access.point.connection.terminate";

    String SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST = "server.hmip.core.access.point.blacklist";

    String SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA = "server.hmip.core.access.point.exchange.metadata";

    // (Rule Server additions / rule handler)
    String SHARED_MAP_RULE_META_DATA = "rule.meta.data.map";
    String QUEUE_NAME_RULE_HANDLER = "rule.handler";
    String JSON_ELEMENT_RULE_ACCOUNT_ID = "rule.account.id";
    String JSON_ELEMENT_RULE_OBJECT_ID = "rule.object.id";
    String JSON_ELEMENT_RULE_COMMAND = "rule.command";
    String JSON_ELEMENT_RULE_TYPE = "rule.type";

}
