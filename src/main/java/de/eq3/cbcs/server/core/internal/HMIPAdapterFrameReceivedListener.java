/*
 * Forwards each radio frame the adapter receives to the event bus address "rf.in.hmip" as an
 * IncomingFrameDTO. The DTO holds the access point id, the raw bytes, the receive time and the
 * RSSI. The frame is parsed only for trace logging, and parsing has no effect on what is
 * forwarded.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.eventbus.EventBus;

/**
 * A listener for received HM IP frames that forwards them to the event bus
 *
 */
public class HMIPAdapterFrameReceivedListener implements IProtocolFrameReceivedEventListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterFrameReceivedListener.class);

    private EventBus eventBus;

    /**
     * Creates a new instance of this class
     *
     * @param eventBus
     *            the event bus connected to this listener
     */
    public HMIPAdapterFrameReceivedListener(final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void frameReceived(final Object sender, final ProtocolFrameReceivedEventArgs e) {
        final byte[] data = e.getFrame().getData();
        // The frame is parsed only when trace logging is on, to log its type next to a hex dump. A
        // parse failure is logged and swallowed, so the frame is still forwarded below.
        if (logger.isTraceEnabled()) {
            try {
                final IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
                logger.trace("AP {}: HM /IP Frame received Frametype: {} {}", e.getAccessPointId(), frame.getFrameType(),
                        ByteArrayUtils.getHexString(data));
            } catch (final InvalidEnumValueException e1) {
                logger.trace("HM /IP Frame received with parsing error", e1);
            } catch (final InvalidParameterLengthException e1) {
                logger.trace("HM /IP Frame received with parsing error", e1);
            }
        }

        final int rssiAsInt = e.getFrame().getRssi();
        // The receive time goes out as epoch milliseconds from Date.getTime(). send delivers to
        // one handler of the address, whereas publish would reach all of them.
        final IncomingFrameDTO frameDTO = new IncomingFrameDTO(e.getAccessPointId(), data, e.getReceivDate().getTime(),
                Integer.valueOf(rssiAsInt));
        eventBus.send("rf.in.hmip", frameDTO.toJson());
    }

}
