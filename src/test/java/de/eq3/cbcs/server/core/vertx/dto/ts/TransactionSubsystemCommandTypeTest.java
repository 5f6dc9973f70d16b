package de.eq3.cbcs.server.core.vertx.dto.ts;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.DTOAssert;

public class TransactionSubsystemCommandTypeTest {

	private static final String AP = "3014F711A0000000000ABCDE";
	private static final String DEV = "3014F711A000001234567890";

	/** Every command survives toJson and TransactionSubsystemHandler's reading: base DTO, type, factory DTO, init. */
	@Test
	public void commandsSurviveTheEventBus() {
		List<ITransactionSubsystemCommandDTO> commands = Arrays.asList(
				new TransactionSubsystemBaseCommandDTO(AP, DEV, TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START),
				new TransactionSubsystemDynamicCommandDTO(AP, DEV, TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG,
						"backend", 5, 2),
				new TransactionSubsystemDynamicLinkCommandDTO(AP, DEV,
						TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, "backend", 6, 1,
						"3014F711A000009876543210", 4),
				new TransactionSubsystemDynamicResponseCommandDTO(AP, DEV,
						TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_RESPONSE, "backend", 7, 1,
						new byte[] { 0x12, 0x34, (byte) 0xA0, 0x01, 0x02 }));
		for (ITransactionSubsystemCommandDTO command : commands) {
			ITransactionSubsystemCommandDTO received = DTOAssert.assertSurvives((AbstractDataTransferObject) command, json -> {
				ITransactionSubsystemCommandDTO dto = new TransactionSubsystemBaseCommandDTO();
				dto.init(json);
				dto = dto.getCommandType().getCommandDTO();
				dto.init(json);
				return dto;
			});
			assertEquals(command.getClass(), received.getClass());
		}
	}
}
