package de.eq3.cbcs.server.core.vertx.dto;

import org.junit.Test;

import de.eq3.cbcs.vertx.eventbus.dto.DTOAssert;

public class InclusionKeyServerDTOTest {

    /** Request and response survive the trip to and from the key server verticle, firmware version included. */
    @Test
    public void keyServerMessagesSurviveTheEventBus() {
        InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO("3014F711A0000000000ABCDE",
                new byte[] { 0x30, 0x14, (byte) 0xF7 }, new byte[] { 1, 2 }, new byte[] { 3, 4 }, new byte[] { 5, 6 },
                new byte[] { 7, 8 }, new byte[] { 9, 10 }, new byte[] { 11, 12 }, new byte[] { 13, 14 },
                new byte[] { 0x00, 0x00, 0x01 }, new byte[] { 0x12, 0x34, 0x56 }, (byte) 0x02, 0x010203, 2);
        request.setJoiningDeviceKey(new byte[] { 15, 16 });
        DTOAssert.assertSurvives(request, json -> {
            InclusionKeyServerRequestDTO dto = new InclusionKeyServerRequestDTO();
            dto.init(json);
            return dto;
        });
        InclusionKeyServerResponseDTO response = new InclusionKeyServerResponseDTO(request, new byte[] { 17, 18 },
                new byte[] { 19, 20 }, new byte[] { 21, 22 }, true);
        DTOAssert.assertSurvives(response, json -> {
            InclusionKeyServerResponseDTO dto = new InclusionKeyServerResponseDTO();
            dto.init(json);
            return dto;
        });
    }
}
