package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * Saves the encrypted network key of an access point exchange. The keys of the
 * {@link AccessPointNetworkKeyExchangeDTO} sit beside the command's own keys,
 * as in the reply to the load command.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    private AccessPointNetworkKeyExchangeDTO keyExchangeDTO;

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO() {
        super();
    }

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType commandType, String accessPointId,
            AccessPointNetworkKeyExchangeDTO keyExchangeDTO) {
        super(commandType, accessPointId);
        this.keyExchangeDTO = keyExchangeDTO;
    }

    public AccessPointNetworkKeyExchangeDTO getKeyExchangeDTO() {
        return keyExchangeDTO;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
        this.keyExchangeDTO.init(json);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.mergeIn(this.keyExchangeDTO.toJson());
        return json;
    }
}
