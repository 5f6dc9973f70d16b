/*
 * Extends the firmware-loader command with a device type, held as a DeviceTypeMapKey and sent as
 * two integers under the keys id and manufacturer_code. init and toJson each let the base class
 * handle the command field first and then handle the two integers, so a round trip keeps both
 * parts.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

public class FirmwareLoaderDeviceTypeCommandDTO extends FirmwareLoaderBaseCommandDTO {

    private static final String DEVICE_TYPE_MANUFACTURER_CODE = "manufacturer_code";
    private static final String DEVICE_TYPE_ID = "id";
    private DeviceTypeMapKey deviceType;

    public FirmwareLoaderDeviceTypeCommandDTO() {
        super();
    }

    public FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType commandType, DeviceTypeMapKey deviceType) {
        super(commandType);
        setDeviceType(deviceType);
    }

    public DeviceTypeMapKey getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceTypeMapKey deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Absent keys fall back to -1. For example {"id":5} with no manufacturer_code becomes
        // DeviceTypeMapKey(-1, 5), since the constructor takes the manufacturer code first.
        int deviceTypeId = json.getInteger(DEVICE_TYPE_ID, -1);
        int manufacturerCode = json.getInteger(DEVICE_TYPE_MANUFACTURER_CODE, -1);
        this.deviceType = new DeviceTypeMapKey(manufacturerCode, deviceTypeId);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(DEVICE_TYPE_ID, this.deviceType.getDeviceTypeID());
        json.put(DEVICE_TYPE_MANUFACTURER_CODE, this.deviceType.getManufacturerCode());
        return json;
    }
}
