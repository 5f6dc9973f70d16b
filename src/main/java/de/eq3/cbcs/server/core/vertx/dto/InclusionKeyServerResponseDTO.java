/*
 * Carries the key server's answer to one inclusion request over the event bus. Both value
 * constructors copy the access point id, device id, addresses, one-time key data, operation mode
 * and firmware version from the request, so the response repeats those values unchanged. One
 * constructor builds a rejected answer. The other builds an accepted one carrying the device's
 * encrypted network key, a key server nonce and the local key mode flag. init and toJson extend
 * the base class in the same way as the request DTO does.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * DTO representing inclusion key server responses.
 */
public class InclusionKeyServerResponseDTO extends InclusionKeyServerBaseDTO
{
    private byte[] joiningDeviceEncryptedNetworkKey;
    private byte[] keyServerNonce;

    private boolean localKeyMode = false;
    private boolean accepted = false;

    public InclusionKeyServerResponseDTO()
    {
        // serialize constructor
    }

    /**
     * Builds a rejected answer: accepted is false and the encrypted network key and key server
     * nonce stay null. A new four-byte array of zeros takes the place of the network key MIC,
     * since the request's own MIC is not carried over.
     */
    public InclusionKeyServerResponseDTO(final InclusionKeyServerRequestDTO requestDTO)
    {
        super(requestDTO.getAccessPointId(), requestDTO.getJoiningDeviceSgtin(), new byte[]{0, 0, 0, 0},
              requestDTO.getOneTimeKeyMic(), requestDTO.getOneTimeKey(), requestDTO.getJoiningDeviceAddress(),
              requestDTO.getJoiningDeviceNewAddress(), requestDTO.getOperationMode(),
              requestDTO.getManufacturerFirmwareVersion());

        this.accepted = false;
    }

    public InclusionKeyServerResponseDTO(final InclusionKeyServerRequestDTO requestDTO,
                                         final byte[] joiningDeviceEncryptedNetworkKey,
                                         final byte[] networkKeyMic,
                                         final byte[] keyServerNonce,
                                         final boolean localKeyMode)
    {
        // Unlike in the rejecting constructor, the network key MIC here comes from the caller, not
        // from the request.
        super(requestDTO.getAccessPointId(), requestDTO.getJoiningDeviceSgtin(), networkKeyMic,
              requestDTO.getOneTimeKeyMic(), requestDTO.getOneTimeKey(), requestDTO.getJoiningDeviceAddress(),
              requestDTO.getJoiningDeviceNewAddress(), requestDTO.getOperationMode(),
              requestDTO.getManufacturerFirmwareVersion());

        this.joiningDeviceEncryptedNetworkKey = joiningDeviceEncryptedNetworkKey;
        this.keyServerNonce = keyServerNonce;
        this.localKeyMode = localKeyMode;
        this.accepted = true;
    }

    public byte[] getJoiningDeviceEncryptedNetworkKey()
    {
        return joiningDeviceEncryptedNetworkKey;
    }

    public void setJoiningDeviceEncryptedNetworkKey(final byte[] joiningDeviceEncryptedNetworkKey)
    {
        this.joiningDeviceEncryptedNetworkKey = joiningDeviceEncryptedNetworkKey;
    }

    public byte[] getKeyServerNonce()
    {
        return keyServerNonce;
    }

    public void setKeyServerNonce(final byte[] keyServerNonce)
    {
        this.keyServerNonce = keyServerNonce;
    }

    public boolean isLocalKeyMode()
    {
        return localKeyMode;
    }

    public void setLocalKeyMode(final boolean localKeyMode)
    {
        this.localKeyMode = localKeyMode;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void setAccepted(final boolean accepted)
    {
        this.accepted = accepted;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);

        // Both arrays stay null if their keys are absent or hold null, as in a serialized rejected
        // answer.
        this.joiningDeviceEncryptedNetworkKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD);
        this.keyServerNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS);

        // Missing flags read as false, the same values a rejected answer holds, so a message
        // lacking them counts as not accepted and not in local key mode.
        this.localKeyMode = json.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, false);
        this.accepted = json.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED, false);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject result = super.toJson();

        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD,
                   this.joiningDeviceEncryptedNetworkKey);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS, this.keyServerNonce);

        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, this.localKeyMode);
        result.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED, this.accepted);

        return result;
    }

}
