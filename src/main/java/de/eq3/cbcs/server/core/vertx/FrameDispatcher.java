/*
 * Takes raw HomeMatic IP frames from the event bus, finds the sending access point in a shared
 * local map, parses the frame and routes it by its header's content type to one of four static
 * handlers. A frame from an unknown access point is dropped before it is parsed. Any exception
 * thrown while parsing or handling is caught and logged, so one bad frame does not stop the
 * consumer.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * The frame dispatcher on <code>rf.in.hmip</code>: parses each received frame and hands it to the handler of its
 * content type. Deploy one instance only: the frame handlers keep their state in static maps.
 */
public class FrameDispatcher extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FrameDispatcher.class);

	/** every status frame is notified, changed or not */
	private static final boolean NOTIFY_UNCHANGED_STATUS = true;

	/**
	 * Read once in start from the service properties, defaulting to true, and passed with every
	 * application frame to the application handler.
	 */
	private boolean notifyChannelStatusAtomic;

	/**
	 * Defaults to false. It is set in start before the consumer is registered, so every dispatched
	 * frame sees the configured value.
	 */
	private boolean notifyChannelStatusTransaction;

	@Override
	public void start() {
		notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
		notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
		// Each message body is loaded into a new DTO, so no frame data carries over from one
		// message to the next.
		vertx.eventBus().<JsonObject> consumer("rf.in.hmip", message -> {
			final IncomingFrameDTO frameDTO = new IncomingFrameDTO();
			frameDTO.init(message.body());
			dispatch(frameDTO);
		});
	}

	private void dispatch(final IncomingFrameDTO frameDTO) {
		final ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(frameDTO.getAccessPointId());
		// This check comes before parsing, so a frame from an access point missing from the shared
		// map is never parsed and never reaches a handler.
		if (accessPoint == null) {
			logger.warn("AP {}: frame of an unknown access point dropped", frameDTO.getAccessPointId());
			return;
		}
		final byte[] data = frameDTO.getFrameData();
		try {
			final IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
			switch (frame.getHeader().getFrameContentType()) {
			case HM_IP_APPLICATION:
				HMIPApplicationHandler.handleApplicationFrame(accessPoint, frame, data, frameDTO.getTimeStamp(), vertx,
						NOTIFY_UNCHANGED_STATUS, frameDTO.getRssi(), notifyChannelStatusAtomic, notifyChannelStatusTransaction);
				break;
			case HM_IP_NETWORK_MANAGEMENT:
				HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint, frame, vertx);
				break;
			case HM_IP_ROUTE_MANAGEMENT:
				HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, frame, vertx);
				break;
			// Every other content type is passed on as a compressed ICMP frame; a frame that is
			// not an ICMPFrame fails the cast and ends up in the catch below.
			default:
				CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, (ICMPFrame) frame, vertx);
				break;
			}
		} catch (final Exception e) {
			// The warning holds the frame as hex and only the exception text; the stack trace is
			// logged only at debug level.
			logger.warn("AP {}: frame {} not handled: {}", accessPoint.getID(), ByteArrayUtils.getHexString(data), String.valueOf(e));
			logger.debug("frame not handled", e);
		}
	}
}
