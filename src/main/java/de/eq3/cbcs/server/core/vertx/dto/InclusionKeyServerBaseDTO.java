/*
 * Holds the inclusion data that a key server request and its response have in common, and converts
 * it to and from a Vert.x JsonObject for the event bus. A sender builds it with the full
 * constructor or with setters and then calls toJson. A receiver creates it with the no-argument
 * constructor and calls init with the received object. Both methods first delegate to the parent
 * class and then add or read this class's fields, under keys from EventBusObjectIdentifier plus
 * the literal "accesspoint.id". The request and response subclasses extend both methods in the
 * same way.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class InclusionKeyServerBaseDTO extends AbstractDataTransferObject
{
    private String accessPointId;
    private byte[] joiningDeviceSgtin;
    private byte[] networkKeyMic;
    private byte[] oneTimeKeyMic;
    private byte[] oneTimeKey;
    private byte[] joiningDeviceAddress;
    private byte[] joiningDeviceNewAddress;
    private byte operationMode;
    private int manufacturerFirmwareVersion;

    /**
     * Leaves every field at its default (null arrays, zero numbers) so that init can fill the
     * object from JSON.
     */
    public InclusionKeyServerBaseDTO()
    {
        // serialize constructor
    }

    /**
     * Stores the given arrays as references without copying them, so later changes to a caller's
     * array show up in this DTO and in its JSON.
     */
    public InclusionKeyServerBaseDTO(final String accessPointId,
                                     final byte[] joiningDeviceSgtin,
                                     final byte[] networkKeyMic,
                                     final byte[] oneTimeKeyMic,
                                     final byte[] oneTimeKey,
                                     final byte[] joiningDeviceAddress,
                                     final byte[] joiningDeviceNewAddress,
                                     final byte operationMode,
                                     final int manufacturerFirmwareVersion)
    {
        this.accessPointId = accessPointId;
        this.joiningDeviceSgtin = joiningDeviceSgtin;
        this.networkKeyMic = networkKeyMic;
        this.oneTimeKeyMic = oneTimeKeyMic;
        this.oneTimeKey = oneTimeKey;
        this.joiningDeviceAddress = joiningDeviceAddress;
        this.joiningDeviceNewAddress = joiningDeviceNewAddress;
        this.operationMode = operationMode;
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public void setAccessPointId(final String accessPointId)
    {
        this.accessPointId = accessPointId;
    }

    public byte[] getJoiningDeviceSgtin()
    {
        return joiningDeviceSgtin;
    }

    public void setJoiningDeviceSgtin(final byte[] joiningDeviceSgtin)
    {
        this.joiningDeviceSgtin = joiningDeviceSgtin;
    }

    public byte[] getNetworkKeyMic()
    {
        return networkKeyMic;
    }

    public void setNetworkKeyMic(final byte[] networkKeyMic)
    {
        this.networkKeyMic = networkKeyMic;
    }

    public byte[] getOneTimeKeyMic()
    {
        return oneTimeKeyMic;
    }

    public void setOneTimeKeyMic(final byte[] oneTimeKeyMic)
    {
        this.oneTimeKeyMic = oneTimeKeyMic;
    }

    public byte[] getOneTimeKey()
    {
        return oneTimeKey;
    }

    public void setOneTimeKey(final byte[] oneTimeKey)
    {
        this.oneTimeKey = oneTimeKey;
    }

    public byte[] getJoiningDeviceAddress()
    {
        return joiningDeviceAddress;
    }

    public void setJoiningDeviceAddress(final byte[] joiningDeviceAddress)
    {
        this.joiningDeviceAddress = joiningDeviceAddress;
    }

    public byte[] getJoiningDeviceNewAddress()
    {
        return joiningDeviceNewAddress;
    }

    public void setJoiningDeviceNewAddress(final byte[] joiningDeviceNewAddress)
    {
        this.joiningDeviceNewAddress = joiningDeviceNewAddress;
    }

    public byte getOperationMode()
    {
        return operationMode;
    }

    public void setOperationMode(final byte operationMode)
    {
        this.operationMode = operationMode;
    }

    public int getManufacturerFirmwareVersion()
    {
        return manufacturerFirmwareVersion;
    }

    public void setManufacturerFirmwareVersion(final int manufacturerFirmwareVersion)
    {
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);

        // A missing key leaves a String or byte[] field null, because Vert.x getString and
        // getBinary return null for an absent key. getBinary expects the Base64 text form that an
        // encoded byte[] value takes.
        this.accessPointId = json.getString("accesspoint.id");

        this.joiningDeviceSgtin = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN);
        this.networkKeyMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC);
        this.oneTimeKeyMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC);
        this.oneTimeKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK);
        this.joiningDeviceAddress = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS);
        this.joiningDeviceNewAddress = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
        // A missing operation mode becomes 0. A present value is narrowed to its low eight bits,
        // so 300 reads back as 44 and 255 reads back as -1.
        this.operationMode = json.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, 0)
                                 .byteValue();
        // The firmware version uses the inherited JSON_ELEMENT_DEVICE_VERSION key and defaults to
        // 0 when that key is absent.
        this.manufacturerFirmwareVersion = json.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_VERSION, 0);
    }

    @Override
    public JsonObject toJson()
    {
        // These fields are added after the parent's output, and put replaces an existing key, so a
        // parent key equal to one of these would be overwritten.
        JsonObject result = super.toJson();

        result.put("accesspoint.id", this.accessPointId);

        // Every field is written, null ones included, so init on the receiving side restores the
        // same values. The keys here must match the ones read in init, one for one.
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN, this.joiningDeviceSgtin);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC, this.networkKeyMic);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC, this.oneTimeKeyMic);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK, this.oneTimeKey);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS, this.joiningDeviceAddress);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, this.joiningDeviceNewAddress);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, this.operationMode);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_VERSION, this.manufacturerFirmwareVersion);

        return result;
    }

}
