package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks if an application frame received from a device was already received from the same device within a specified
 * time frame
 */
public class HMIPApplicationFrameDuplicationChecker {
	/** millis before a duplicate frame is accepted again instead of dropped (90s) */
	private static final long DUPLICATION_TIMEOUT = 90000;
	/** Logger instance */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationFrameDuplicationChecker.class);
	/** list of entries about received message, indexed by device ID */
	private Map<String, ArrayList<FrameHistoryEntry>> frameHistory = new HashMap<>();

	/**
	 * Check and register the given frame of the specified device
	 * 
	 * @param device
	 *          the device the frame was received from
	 * @param appHeader
	 *          the application header of the received frame
	 * @param appFrame
	 *          the application frame itself
	 * @param timestamp
	 *          time (in millis) when the frame was received
	 * @return true if the frame should be considered a duplicate
	 */
	public boolean isFrameDuplicated(final IDevice device, final ApplicationHeader appHeader,
			final IHomeMaticIPFrame appFrame, final long timestamp) {
		final String deviceId = device.getID();
		// the Java "byte" type is signed, so the value read as byte will be negative very often - read it as int
		// instead and get rid of the upper bits with a bitmask because we want the byte value read as unsigned to
		// compare it with values of other 8bit counters
		final int applicationSequenceNumber = appHeader.getApplicationSequencenumber() & 0xFF;
		final HomeMaticIPFrameType frameType = appFrame.getFrameType();
		// the frame has to have a "response" flag if it piggybacks an answer or if it's an answer itself
		boolean response = frameType == HomeMaticIPFrameType.HMIP_APP_ANSWER;
		if (frameType == HomeMaticIPFrameType.HMIP_APP_STATUS) {
			// the status frame may contain a piggyacked answer frame
			response = ((StatusFrame) appFrame).isPiggybackAppACK();
		}
		// check if this device has an entry in the history list
		ArrayList<FrameHistoryEntry> deviceFrameHistory;
		if (frameHistory.containsKey(deviceId)) {
			deviceFrameHistory = frameHistory.get(deviceId);
		}
		// no entry for this device yet, create one
		else {
			deviceFrameHistory = new ArrayList<>();
			frameHistory.put(deviceId, deviceFrameHistory);
		}
		// age out old entries to avoid storing too many
		if (deviceFrameHistory.size() > 0) {
			FrameHistoryEntry firstEntry = deviceFrameHistory.get(0);
			while (firstEntry != null && firstEntry.getTimestamp() + DUPLICATION_TIMEOUT < timestamp) {
				deviceFrameHistory.remove(firstEntry);
				// no more entries left, so exit the loop
				if (deviceFrameHistory.size() <= 0) {
					break;
				}
				firstEntry = deviceFrameHistory.get(0);
			}
		}
		// look through frames received within the DUPLICATION_TIMEOUT and see if there was
		// a frame with the same appSequenceNumber, frameType and response flag
		for (final FrameHistoryEntry frameHistoryEntry : deviceFrameHistory) {
			if (frameHistoryEntry.isDuplicate(applicationSequenceNumber, frameType, response)) {
				logger.trace("Frame with appSequenceNumber: " + applicationSequenceNumber + ", frameType: "
						+ frameType.toString() + " and response: " + response + " is duplicate to a frame from "
						+ new SimpleDateFormat("HH:mm:ss").format(new Date(frameHistoryEntry.getTimestamp())));
				// frame is a duplicate, return true
				return true;
			}
		}
		// if no duplicate frame was found, add this frame to the history and signal that it's not a duplicate
		deviceFrameHistory.add(new FrameHistoryEntry(applicationSequenceNumber, frameType, response, timestamp));
		return false;
	}

}
