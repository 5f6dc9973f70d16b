/*
 * Checks that three adapter subsystems write commands and decode replies without losing or
 * overwriting bytes, and that an InfoFrame splits its raw bytes into SGTIN and payload. The first
 * test uses one CommunicationData whose stub device records every written buffer as hex in
 * written. The same responses list is shared by the IP stack and the wired subsystem, so list
 * indices depend on call order: the EMC command is written[0], the stack reply is responses[0] and
 * the wired reply is responses[1].
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.InfoFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Test;

public class SubsystemMessagesTest {

	/**
	 * Hex of each buffer passed to the stub device's write, in write order.
	 */
	private final List<String> written = new ArrayList<>();

	/**
	 * Stub device for access point AP-1: write records the outgoing message, and setReceiver drops
	 * the receiver, so inbound data reaches the subsystems only through direct handleMessage
	 * calls.
	 */
	private final CommunicationData commData = new CommunicationData(new ICommDevice() {
		@Override
		public void write(String accessPointId, ByteBuffer message) {
			// remaining() sizes the array from the buffer's position to its limit, so only the
			// unread part is recorded.
			byte[] bytes = new byte[message.remaining()];
			// Reading from a duplicate leaves the caller's buffer position untouched, since a
			// duplicate shares the content but has its own position.
			message.duplicate().get(bytes);
			written.add(ByteArrayUtils.getHexString(bytes));
		}

		@Override
		public void setReceiver(BiConsumer<String, ByteBuffer> receiver) {
		}
	}, "AP-1");

	/**
	 * Wraps the hex bytes in a buffer positioned at 0, ready to be handed to handleMessage as an
	 * inbound message.
	 */
	private static ByteBuffer message(String hex) {
		return ByteBuffer.wrap(ByteArrayUtils.getBytes(hex));
	}

	@Test
	public void commandsAndResponsesKeepTheirBytes() throws Exception {
		// The mode byte 0xB6 must come out as the last byte of the recorded command.
		new EmcToolTrxAdapter().setEmcToolEmcToolMode((byte) 0xB6, commData);
		assertEquals("0101A4B6", written.get(0));

		HMIPStack stack = new HMIPStack();
		List<HMIPTRXCommAdapterResponse> responses = new ArrayList<>();
		stack.addResponseListener(responses::add);
		// The request goes out first, so the reply handled next produces the first entry of
		// responses.
		stack.getDefaultIP(commData);
		// the byte after the address must not replace it
		stack.handleMessage(message("01060112AB34C4"), commData);
		// The value is the three bytes 12 AB 34 read as one number, 0x12AB34 = 1223476.
		assertEquals(0x12AB34, responses.get(0).getResponsedata());

		// Shares the responses list, so its response follows the stack's at index 1.
		LowLevelMacWiredSubsystem wired = new LowLevelMacWiredSubsystem();
		wired.addResponseListener(responses::add);
		wired.transceive(LowLevelMacOption.NONE, new byte[] { 0x55 }, commData);
		wired.handleMessage(message("017F"), commData);
		wired.handleMessage(message("010109"), commData);
		// Only index 1 is checked: the first response the wired subsystem reports for the two
		// messages must be UNKNOWN_RESPONSE.
		assertEquals(HMIPTRXResponseType.UNKNOWN_RESPONSE, responses.get(1).getResponsetype());
	}

	@Test
	public void infoFrameCarriesSgtinAndBootloaderVersion() {
		// Input bytes are numbered from 0. The asserted SGTIN is bytes 2 to 13 (0A 0B 0C 11 … 99)
		// in reverse order, and the asserted payload is bytes 5 to 16, so the two fields overlap.
		InfoFrame frame = new InfoFrame(ByteArrayUtils.getBytes("012C0A0B0C112233445566778899010203"));
		assertEquals("9988776655443322110C0B0A", ByteArrayUtils.getHexString(frame.getSgtin()));
		assertEquals("112233445566778899010203", ByteArrayUtils.getHexString(frame.getPayload()));
	}
}
