package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.vertx.eventbus.dto.DTOAssert;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

public class PersistenceCommandTypeTest {

    private static final String AP = "3014F711A0000000000ABCDE";
    private static final String DEV = "3014F711A000001234567890";
    private static final String DEV2 = "3014F711A000009876543210";

    private static byte[] bytes(int length, int first) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (first + 17 * i);
        }
        return data;
    }

    /** Every persistence command survives toJson and the persistence side's reading: base DTO, type, factory DTO, init. */
    @Test
    public void commandsSurviveTheEventBus() {
        Map<String, Object> values = new HashMap<>();
        values.put("EVENT_DELAY_VALUE", 3);
        values.put("CYCLIC_INFO_MSG", Boolean.TRUE);
        values.put("LOCAL_RESET_DISABLED", "false");
        EncryptedNetworkKey key = new EncryptedNetworkKey(bytes(16, 1), bytes(4, 2), bytes(4, 3), bytes(13, 4), bytes(13, 5),
                bytes(16, 6));
        List<IPersistenceCommandDTO> commands = Arrays.asList(
                new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST),
                new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, AP),
                new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, AP,
                        new AccessPointNetworkKeyExchangeDTO(key)),
                new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, DEV),
                new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, DEV, 2),
                new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEV,
                        2, values),
                new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, DEV, 1, DEV2, 4),
                new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, DEV, 1,
                        DEV2, 4, values));
        for (IPersistenceCommandDTO command : commands) {
            IPersistenceCommandDTO received = DTOAssert.assertSurvives((AbstractDataTransferObject) command, json -> {
                IPersistenceCommandDTO base = new PersistenceBaseCommandDTO();
                base.init(json);
                IPersistenceCommandDTO dto = base.getCommandType().getCommandDTO();
                dto.init(json);
                return dto;
            });
            assertEquals(command.getClass(), received.getClass());
        }
    }
}
