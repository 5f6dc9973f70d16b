package de.eq3.cbcs.vertx.eventbus.dto.command;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.eq3.cbcs.vertx.eventbus.dto.DTOAssert;

public class BackendCommandTypeTest {

	private static final String AP = "3014F711A0000000000ABCDE";
	private static final String DEV = "3014F711A000001234567890";

	/** Every command survives toJson and the dispatcher's reading: base DTO, type, factory DTO, init. */
	@Test
	public void commandsSurviveTheEventBus() {
		Map<String, Object> values = new HashMap<>();
		values.put("EVENT_DELAY_VALUE", 3);
		values.put("EVENT_DELAY_UNIT", "S");
		values.put("LEVEL", 0.5);
		values.put("STATE", Boolean.TRUE);
		List<ICommandDTO> commands = Arrays.asList(
				new BaseCommandDTO("backend", 1, BackendCommandType.FIRMWARE_UPDATE_LOAD_ALL),
				new DeviceTypeCommandDTO(0x0106, "backend", 2, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPE),
				new DeviceDescriptionCommandDTO("HmIP-SWDO", "backend", 3, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPES),
				new AccessPointCommandDTO(AP, "dutycycle", 4, BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE),
				new AccessPointExchangeCommandDTO(AP, "backend", 5, BackendCommandType.ACCESSPOINT_EXCHANGE_INIT, "3014F711A0000000000FFFFF"),
				new AccessPointBlackListCommandDTO(AP, "backend", 6, BackendCommandType.ACCESSPOINT_BLACKLIST_ADD, "stolen"),
				new DeviceCommandDTO(AP, DEV, "backend", 7, BackendCommandType.ROUTING_TABLE_ASK),
				new DeviceInclusionWithKeyCommandDTO(AP, DEV, "backend", 8, BackendCommandType.INCLUSION_ONE_WITH_KEY,
						new byte[] { 0x00, 0x11, (byte) 0xEE, (byte) 0xFF }),
				new DeviceExclusionCommandDTO(AP, DEV, "backend", 9, BackendCommandType.DEVICE_EXCLUDE, false),
				new DeviceChannelCommandDTO(AP, DEV, 3, "backend", 10, BackendCommandType.LINKS_GET),
				new DeviceChannelValuesCommandDTO(AP, DEV, 2, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, values),
				new DeviceChannelValuesDeviantAddressCommandDTO(AP, DEV, 1, "awakening", 11,
						BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, "F00005"),
				new LinkCommandDTO(AP, DEV, 1, "backend", 12, BackendCommandType.LINK_CREATE, "3014F711A000009876543210", 4),
				new LinkValuesCommandDTO(AP, DEV, 1, "backend", 13, BackendCommandType.LINK_CONFIG_SET, "3014F711A000009876543210", 4,
						values));
		for (ICommandDTO command : commands) {
			ICommandDTO received = DTOAssert.assertSurvives((BaseCommandDTO) command, json -> {
				ICommandDTO base = new BaseCommandDTO();
				base.init(json);
				ICommandDTO dto = base.getCommandType().getCommandDTO();
				dto.init(json);
				return dto;
			});
			assertEquals(command.getClass(), received.getClass());
		}
	}
}
