/*
 * Moves an access point's EncryptedNetworkKey through JSON as six separate string fields, one for
 * each byte array of the key. toJson turns each array into a string with
 * ByteArrayUtils.getHexString. init turns each string back with ByteArrayUtils.getBytes and then
 * builds a new EncryptedNetworkKey. The key-name constants tie the two directions together, so
 * renaming one on only one side breaks the round trip.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class AccessPointNetworkKeyExchangeDTO extends AbstractDataTransferObject {

    private static final String OTK = "otk";
    private static final String NONCE_NWK2 = "nonceNwk2";
    private static final String NONCE_NWK = "nonceNwk";
    private static final String MIC_NWK = "micNwk";
    private static final String MIC_NWK2 = "micNwk2";
    private static final String ENC_NWK2 = "encNwk2";

    private EncryptedNetworkKey encryptedNetworkKey;

    public AccessPointNetworkKeyExchangeDTO() {
        super();
        // Starts with zero-filled arrays passed in the same argument order init uses. The lengths
        // therefore line up as encNwk2 16, micNwk2 4, micNwk 4, nonceNwk 13, nonceNwk2 13 and otk
        // 16 bytes; init replaces the whole object.
        this.encryptedNetworkKey = new EncryptedNetworkKey(new byte[16],
                new byte[4],
                new byte[4],
                new byte[13],
                new byte[13],
                new byte[16]);
    }

    public AccessPointNetworkKeyExchangeDTO(EncryptedNetworkKey encryptedNetworkKey) {
        super();
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public void setEncryptedNetworkKey(EncryptedNetworkKey encryptedNetworkKey) {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public EncryptedNetworkKey getEncryptedNetworkKey() {
        return this.encryptedNetworkKey;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        byte[] encNwk2 = ByteArrayUtils.getBytes(json.getString(ENC_NWK2));
        byte[] micNwk2 = ByteArrayUtils.getBytes(json.getString(MIC_NWK2));
        byte[] micNwk = ByteArrayUtils.getBytes(json.getString(MIC_NWK));
        byte[] nonceNwk = ByteArrayUtils.getBytes(json.getString(NONCE_NWK));
        byte[] nonceNwk2 = ByteArrayUtils.getBytes(json.getString(NONCE_NWK2));
        byte[] otk = ByteArrayUtils.getBytes(json.getString(OTK));
        // The six arrays are passed by position. Swapping two of them would still compile but
        // would mix up the parts, so this order must stay in step with the default constructor and
        // with the getters toJson reads.
        this.encryptedNetworkKey = new EncryptedNetworkKey(encNwk2, micNwk2, micNwk, nonceNwk, nonceNwk2, otk);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(ENC_NWK2, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getEncNwk2()));
        json.put(MIC_NWK2, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getMicNwk2()));
        json.put(MIC_NWK, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getMicNwk()));
        json.put(NONCE_NWK, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getNonceNwk()));
        json.put(NONCE_NWK2, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getNonceNwk2()));
        json.put(OTK, ByteArrayUtils.getHexString(this.encryptedNetworkKey.getOtk()));
        return json;
    }
}
