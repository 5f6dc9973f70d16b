/*
 * Extends the shared inclusion data with what a key server request carries in addition: the
 * joining device's nonce and MIC, the network key encrypted for the access point, the access point
 * nonce, an optional joining device key and a key exchange version. Serialization chains to the
 * base class first, so one flat JsonObject holds both the base fields and these. The response
 * DTO's constructors read their shared fields from an instance of this class.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

public class InclusionKeyServerRequestDTO extends InclusionKeyServerBaseDTO
{
    private byte[] joiningDeviceNonce;
    private byte[] joiningDeviceMic;
    private byte[] encryptedNetworkKey;
    private byte[] accessPointNonce;
    private byte[] joiningDeviceKey;

    private int keyExchangeVersion;

    public InclusionKeyServerRequestDTO()
    {
        // serialize constructor
    }

    /**
     * The parameter order differs from the base constructor, with several byte[] parameters in a
     * row, so swapped arguments compile without error. The joining device key is not a parameter;
     * it stays null until setJoiningDeviceKey or init sets it.
     */
    public InclusionKeyServerRequestDTO(final String accessPointId,
                                        final byte[] joiningDeviceSgtin,
                                        final byte[] joiningDeviceNonce,
                                        final byte[] joiningDeviceMic,
                                        final byte[] networkKeyMic,
                                        final byte[] encryptedNetworkKey,
                                        final byte[] oneTimeKeyMic,
                                        final byte[] oneTimeKey,
                                        final byte[] accessPointNonce,
                                        final byte[] joiningDeviceAddress,
                                        final byte[] joiningDeviceNewAddress,
                                        final byte operationMode,
                                        final int manufacturerFirmwareVersion,
                                        final int keyExchangeVersion)
    {
        super(accessPointId, joiningDeviceSgtin, networkKeyMic, oneTimeKeyMic, oneTimeKey, joiningDeviceAddress,
              joiningDeviceNewAddress, operationMode, manufacturerFirmwareVersion);

        this.joiningDeviceNonce = joiningDeviceNonce;
        this.joiningDeviceMic = joiningDeviceMic;
        this.encryptedNetworkKey = encryptedNetworkKey;
        this.accessPointNonce = accessPointNonce;
        this.keyExchangeVersion = keyExchangeVersion;
    }

    public byte[] getJoiningDeviceNonce()
    {
        return joiningDeviceNonce;
    }

    public void setJoiningDeviceNonce(final byte[] joiningDeviceNonce)
    {
        this.joiningDeviceNonce = joiningDeviceNonce;
    }

    public byte[] getJoiningDeviceMic()
    {
        return joiningDeviceMic;
    }

    public void setJoiningDeviceMic(final byte[] joiningDeviceMic)
    {
        this.joiningDeviceMic = joiningDeviceMic;
    }

    public byte[] getEncryptedNetworkKey()
    {
        return encryptedNetworkKey;
    }

    public void setEncryptedNetworkKey(final byte[] encryptedNetworkKey)
    {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public byte[] getAccessPointNonce()
    {
        return accessPointNonce;
    }

    public void setAccessPointNonce(final byte[] accessPointNonce)
    {
        this.accessPointNonce = accessPointNonce;
    }

    public byte[] getJoiningDeviceKey()
    {
        return joiningDeviceKey;
    }

    public void setJoiningDeviceKey(final byte[] joiningDeviceKey)
    {
        this.joiningDeviceKey = joiningDeviceKey;
    }

    public int getKeyExchangeVersion()
    {
        return keyExchangeVersion;
    }

    public void setKeyExchangeVersion(final int keyExchangeVersion)
    {
        this.keyExchangeVersion = keyExchangeVersion;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);

        // These four keys are read without a default, so any absent one leaves its field null.
        this.joiningDeviceNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD);
        this.joiningDeviceMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD);
        this.encryptedNetworkKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP);
        this.accessPointNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP);

        // If the key is missing, the field keeps whatever it held before, which is null on a
        // freshly constructed object.
        if (json.containsKey("inclusion.joining.device.key"))
        {
            // the joining device key is optional and only read when present
            this.joiningDeviceKey = json.getBinary("inclusion.joining.device.key");
        }
        // A missing key exchange version reads as 1, while an object made with the no-argument
        // constructor and never initialised holds 0. toJson always writes the field, so a round
        // trip keeps the value that was set.
        this.keyExchangeVersion = json.getInteger("inclusion.joining.key.exchange", 1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject result = super.toJson();

        // These four are written unconditionally, so a null field produces an entry with a null
        // value rather than a missing key.
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD, this.joiningDeviceNonce);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD, this.joiningDeviceMic);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, this.encryptedNetworkKey);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP, this.accessPointNonce);

        // Skipping the key when it is null pairs with the containsKey check in init, so a key
        // absent from the JSON and a null field in the object mean the same thing.
        if (this.joiningDeviceKey != null)
        {
            // the joining device key is only written when set
            result.put("inclusion.joining.device.key", this.joiningDeviceKey);
        }

        result.put("inclusion.joining.key.exchange", this.keyExchangeVersion);

        return result;
    }

}
