/*
 * Runs a firmware update over the air for a group of devices. Image chunks are multicast to one
 * shared group address, and the devices are polled one at a time by unicast between those bursts.
 * Each init, continue and end phase refills unicastQueue from the handler's device IDs and sends
 * one transaction per device. Each device's reply advances the phase until the queue is empty, and
 * unicastErrorCount then decides whether the phase is repeated. Data is multicast in bursts of
 * checkInterval frames. currentAddress is advanced only when an interval response arrives, and
 * after each burst a continue round checks how far the devices have got.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermanentListenerMulticastHandler extends AbstractUpdateHandler
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger( PermanentListenerMulticastHandler.class );

	/**
	 * Fixed three-byte destination used for every multicast data frame; unicast frames use the
	 * device's own address instead.
	 */
	private static final byte[] MULTICAST_ADDRESS = new byte[] { (byte) 0xF0, (byte) 0x00, (byte) 0x01 };

	/**
	 * Number of multicast data frames sent before the handler switches to a unicast continue round
	 * to check device progress.
	 */
	private int checkInterval = 20;

	/**
	 * IDs of the devices still to be addressed in the current unicast phase. The head entry is
	 * removed as each transaction is started.
	 */
	private List<String> unicastQueue = new ArrayList<>();
	/**
	 * Count of unreachable notifications in the current unicast round. A non-zero value makes the
	 * phase repeat instead of moving on, and it is reset whenever the queue is refilled.
	 */
	private long unicastErrorCount = 0L;
	/**
	 * Count of multicast frames in the current burst. It is compared against checkInterval when
	 * each interval response arrives.
	 */
	private long multicastCounter = 0L;

	public PermanentListenerMulticastHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage, DeviceType deviceType, Byte updateId, Collection<HMIPDevice> devices, int checkInterval)
	{
		super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);

		this.checkInterval = checkInterval;
	}

	/**
	 * Starts a fresh unicast round: every device of the update is queued again in deviceIDs order,
	 * and earlier unreachable errors are forgotten.
	 */
	private void initUnicastQueue()
	{
		unicastQueue.clear();
		unicastQueue.addAll(deviceIDs);
		unicastErrorCount = 0L;
	}

	/**
	 * Takes the next device ID off the front of the queue and resolves it through deviceMap, so
	 * the queue is consumed in FIFO order.
	 */
	private HMIPDevice getNextUnicastDeviceFromQueue()
	{
		if (unicastQueue.isEmpty()) return null;

		String deviceId = unicastQueue.remove(0);

		return deviceMap.get(deviceId);
	}

	@Override
	protected void sendContinue(boolean force)
	{
		HMIPDevice device = null;

		// The queue is refilled only when a phase is first entered or a restart is forced;
		// repeated calls within CONTINUING just take the next device.
		if (force || (this.getHandlerState() != HandlerState.CONTINUING))
		{
			initUnicastQueue();
			this.setHandlerState(HandlerState.CONTINUING);
		}

		device = getNextUnicastDeviceFromQueue();

		// Permanent listeners are sent the data chunk at currentAddress directly by unicast, while
		// other devices get a continue frame.
		if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER)
		{
			createAndStartTransaction(createUnicastDataFrame(device), device);
		} else
		{
			createAndStartTransaction(createContinueFrame(device), device);
		}
	}

	@Override
	protected void sendInit(boolean force)
	{
		HMIPDevice device = null;

		if (force || (this.getHandlerState() != HandlerState.INITIALISING))
		{
			initUnicastQueue();
			this.setHandlerState(HandlerState.INITIALISING);
			// Entering init restarts the image from address zero for the whole group.
			currentAddress = 0;
		}

		device = getNextUnicastDeviceFromQueue();

		createAndStartTransaction(createInitFrame(device), device);
	}

	@Override
	protected void sendEnd(boolean force)
	{
		HMIPDevice device = null;

		if (force || (this.getHandlerState() != HandlerState.ENDING))
		{
			initUnicastQueue();
			this.setHandlerState(HandlerState.ENDING);
		}

		device = getNextUnicastDeviceFromQueue();

		createAndStartTransaction(createEndFrame(device), device);
	}

	@Override
	protected void sendData(boolean start)
	{
		// Switching into SENDING always begins a new burst, whatever the caller passed.
		if (this.getHandlerState() != HandlerState.SENDING)
		{
			start = true;
			this.setHandlerState(HandlerState.SENDING);
		}

		if (start)
		{
			// A new burst resumes from getLowestAddress(), so the multicast restarts at the point
			// needed by the device that has received the least.
			currentAddress = getLowestAddress();

			createAndStartOtauIntervalTransaction(createDataFrame(null), true);
			// The counter is reset after the first frame is started and then incremented below.
			// When that frame's interval response arrives the counter reads 1, which is the value
			// the progress log checks for.
			multicastCounter = 0L;
		} else
		{
			createAndStartOtauIntervalTransaction(createDataFrame(null), false);
		}

		multicastCounter++;
	}

	@Override
	protected void resolveUnknown()
	{
		// if there are continuable devices or unicast errors then try to continue, else
		// try to init
		if (isContinuable() || (unicastErrorCount > 0L))
		{
			performNextStep(HandlerState.CONTINUE);
		} else
		{
			performNextStep(HandlerState.INIT);
		}
	}

	@Override
	protected OTAUFrame createDataFrame(HMIPDevice device)
	{
		OTAUFrame frame;

		// The device argument is ignored: the frame always goes to MULTICAST_ADDRESS and carries
		// the chunk at the shared currentAddress.
		frame = HomeMaticIPFrameFactory.createOtauUpdateDataFrame(new byte[3], MULTICAST_ADDRESS, false, this.accessPoint.getApplicationSequenceNumber(), this.updateId, false, this.currentAddress, this.firmwareImage.getImageChunk(this.currentAddress), ListenerMode.PERMANENT_LISTENER, false);

		return frame;
	}

	protected OTAUFrame createUnicastDataFrame(HMIPDevice device)
	{
		OTAUFrame frame;

		// Same data frame as the multicast one, addressed to this device and with the last flag
		// set to true.
		frame = HomeMaticIPFrameFactory.createOtauUpdateDataFrame(new byte[3], ByteArrayUtils.getBytes(device.getAddress()), false, this.accessPoint.getApplicationSequenceNumber(), this.updateId, false, this.currentAddress, this.firmwareImage.getImageChunk(this.currentAddress), ListenerMode.PERMANENT_LISTENER, true);

		return frame;
	}

	@Override
	protected void processEventResponse(HMIPDevice hmipDevice, OTAUFrame frame)
	{
		switch (frame.getAnswer().getStatusType())
		{
		case NAK_MISSING_UPDATE_FRAME:

			logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - Expected {} of image size {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress(), firmwareImage.getImageDataSize());

			// The cancel transaction is sent only on the first missed-frame event, so repeated
			// events while already suspended do not cancel again.
			if (this.getHandlerState() != HandlerState.SUSPENDED)
			{
				createAndStartCancelTransaction();
			}

			performNextStep(HandlerState.SUSPENDED);

			break;

		default:

			logger.debug("AP {}: Event: Unhandled event response - {}", this.accessPoint.getID(), frame.getAnswer().getStatusType());

			this.performNextStep(HandlerState.UNKNOWN);

			break;
		}
	}

	@Override
	protected void processTransactionResponse(HMIPDevice hmipDevice, OTAUFrame frame)
	{
		switch (this.getHandlerState())
		{
		case INITIALISING:

			switch (frame.getAnswer().getAnswerToFrameType())
			{
			case UPDATE_INIT:

				switch (frame.getAnswer().getStatusType())
				{
				case ACK:

					// The device's expected address is recorded before the next step is chosen,
					// because the next SEND starts from the lowest recorded address.
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true, frame.getAnswer().getExpectedImageDataAddress());

					logger.debug("AP {}: Transaction: Device {} acknowledged init. Current {} - Expected {} of image size {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress(), firmwareImage.getImageDataSize());

					// Once every device has answered, the multicast starts only if none was
					// unreachable in this round; otherwise init is run again.
					if (unicastQueue.isEmpty())
					{
						if (unicastErrorCount == 0L)
						{
							this.performNextStep(HandlerState.SEND);
						} else
						{
							this.performNextStep(HandlerState.INIT);
						}
					} else
					{
						this.performNextStep(HandlerState.INITIALISING);
					}

					break;

				default:

					logger.debug("AP {}: Transaction: State {} got unhandled response: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getStatusType());

					this.performNextStep(HandlerState.UNKNOWN);

					break;
				}

				break;

			default:

				logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getAnswerToFrameType());

				this.performNextStep(HandlerState.UNKNOWN);

				break;
			}

			break;

		case CONTINUING:

			switch (frame.getAnswer().getAnswerToFrameType())
			{
			case UPDATE_CONTINUE:
			case UPDATE_DATA:

				switch (frame.getAnswer().getStatusType())
				{
				case NAK_MISSING_UPDATE_FRAME:

					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true, frame.getAnswer().getExpectedImageDataAddress());

					logger.debug("AP {}: Transaction: Device {} missed update frame(s). Current {} - Expected {} of image size {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress(), firmwareImage.getImageDataSize());

					break;

				case ACK:

					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true, frame.getAnswer().getExpectedImageDataAddress());

					logger.debug("AP {}: Transaction: Device {} acknowledged continue. Current {} - Expected {} of image size {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress(), firmwareImage.getImageDataSize());

					break;

				case NAK:

					// A NAK clears the continuable flag. checkDeviceProgress then counts an error
					// for the device, or aborts it if it is too far behind.
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), false, frame.getAnswer().getExpectedImageDataAddress());

					logger.debug("AP {}: Transaction: Device {} cannot continue update. Expected {}", this.accessPoint.getID(), hmipDevice.getID(), hmipDevice.getDeviceUpdateMetaData().getRequestedAddress());

					break;

				default:

					logger.debug("AP {}: Transaction: State {} got unhandled response: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getStatusType());

					this.performNextStep(HandlerState.UNKNOWN);

					// Unhandled statuses return here so that the queue-driven step selection below
					// is skipped and only UNKNOWN is scheduled.
					return;
				}

				if (unicastQueue.isEmpty())
				{
					if (unicastErrorCount == 0L)
					{
						// With every device polled cleanly, the multicast resumes if any device
						// can continue. If none can, the update falls back to init.
						if (isContinuable())
						{
							this.performNextStep(HandlerState.SEND);
						} else
						{
							this.performNextStep(HandlerState.INIT);
						}
					} else
					{
						this.performNextStep(HandlerState.CONTINUE);
					}
				} else
				{
					this.performNextStep(HandlerState.CONTINUING);
				}

				break;

			default:

				logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getAnswerToFrameType());

				this.performNextStep(HandlerState.UNKNOWN);

				break;
			}

			break;

		case ENDING:

			switch (frame.getAnswer().getAnswerToFrameType())
			{
			case UPDATE_END:

				switch (frame.getAnswer().getStatusType())
				{
				case NAK_MISSING_UPDATE_FRAME:

					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true, frame.getAnswer().getExpectedImageDataAddress());

					logger.debug("AP {}: Transaction: Device {} missed update frame(s). Current {} - Expected {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress());

					break;

				case ACK:

					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true, frame.getAnswer().getExpectedImageDataAddress());
					logger.debug("AP {}: Transaction: Device {} acknowledged end. Current {} - Expected {}", this.accessPoint.getID(), hmipDevice.getID(), currentAddress, hmipDevice.getDeviceUpdateMetaData().getRequestedAddress());

					break;

				case NAK:

					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), false, frame.getAnswer().getExpectedImageDataAddress());
					logger.debug("AP {}: Transaction: Device {} cannot end update. Expected {}", this.accessPoint.getID(), hmipDevice.getID(), hmipDevice.getDeviceUpdateMetaData().getRequestedAddress());

					break;

				default:

					logger.debug("AP {}: Transaction: State {} got unhandled response: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getStatusType());

					this.performNextStep(HandlerState.UNKNOWN);

					return;
				}

				if (unicastQueue.isEmpty())
				{
					if (unicastErrorCount == 0L)
					{
						// After the end round, a lowest address still below the firmware size
						// means some device lacks data, so the handler returns to CONTINUE instead
						// of DONE. For example, a lowest address of 1024 with a firmware size of
						// 4096 gives CONTINUE.
						if (getLowestAddress() < firmwareImage.getFirmwareSize())
						{
							this.performNextStep(HandlerState.CONTINUE);
						} else
						{
							this.performNextStep(HandlerState.DONE);
						}
					} else
					{
						this.performNextStep(HandlerState.END);
					}
				} else
				{
					this.performNextStep(HandlerState.ENDING);
				}

				break;

			default:

				logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getAnswerToFrameType());

				this.performNextStep(HandlerState.UNKNOWN);

				break;
			}

			break;

		default:

			logger.debug("AP {}:  Transaction: State {} no transaction response expected in this state {} {}", this.accessPoint.getID(), this.getHandlerState(), frame.getAnswer().getAnswerToFrameType(), frame.getAnswer().getStatusType());

			this.performNextStep(HandlerState.UNKNOWN);

			break;
		}

	}

	@Override
	protected void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification, JsonObject rawNotification)
	{
		DeviceNotificationDTO deviceDTO = null;

		switch (baseNotification.getNotificationType())
		{
		case TIMEOUT:

			logger.debug("AP {}: Backend Notification: Timeout. Caller {} Request {}", this.accessPoint.getID(), baseNotification.getCallerId(), baseNotification.getRequestId());

			break;

		case RESPONSE_ACK:

			switch (this.getHandlerState())
			{
			case SENDING:

				// Only the acknowledgement matching this handler's caller ID and current
				// transaction ID moves it to SENDING_QUEUED. The interval responses that follow
				// are what advance the address.
				if (baseNotification.getCallerId().equals(this.getCallerId()) && (baseNotification.getRequestId() == this.getCurrentTransactionId()))
				{
					this.setHandlerState(HandlerState.SENDING_QUEUED);
				}

				break;

			case SENDING_QUEUED:

				if (baseNotification.getCallerId().equals("otau.interval.response"))
				{
					// Progress is logged for the first frame of a burst and then whenever
					// currentAddress is a multiple of 100 chunks.
					if ((multicastCounter == 1L) || (((currentAddress / firmwareImage.getChunkSize()) % 100) == 0))
					{
						logger.debug("AP {}: Backend Notification: Sent {} of image size {}", this.accessPoint.getID(), multicastCounter, checkInterval);
					}

					// Each interval response moves the shared address on by one chunk. For
					// example, with a chunk size of 64, a firmware size of 1000 and an address of
					// 960, the new address is 1024; that is at least 1000, so it is clamped to
					// 1000 and END follows.
					currentAddress += firmwareImage.getChunkSize();

					setRequestedAddress(currentAddress);

					if (currentAddress >= firmwareImage.getFirmwareSize())
					{
						// last chunk: clamp the address to the firmware size
						currentAddress = firmwareImage.getFirmwareSize();

						setRequestedAddress(currentAddress);

						this.performNextStep(HandlerState.END);
					} else if (multicastCounter < checkInterval)
					{
						this.performNextStep(HandlerState.SENDING);
					} else
					{
						this.performNextStep(HandlerState.CONTINUE);
					}
				}

				break;

			default:

				logger.debug("AP {}: Backend Notification: got unhandled ACK in state {} with callerID {} and requestID {}", this.getAccessPoint().getID(), this.getHandlerState(), baseNotification.getCallerId(), baseNotification.getRequestId());

				break;
			}

			break;

		case DEVICE_EXCLUDED:

			deviceDTO = new DeviceNotificationDTO();

			deviceDTO.init(rawNotification);

			if (deviceDTO.getDeviceId() != null)
			{
				logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(), deviceDTO.getDeviceId());

				// An excluded device is removed from the update and the group is suspended.
				abortDevice(deviceDTO.getDeviceId());

				this.performNextStep(HandlerState.SUSPENDED);
			} else
			{
				logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(), "UNKNOWN");
			}

			break;

		case UNREACH:

			deviceDTO = new DeviceNotificationDTO();

			deviceDTO.init(rawNotification);

			if (deviceDTO.getDeviceId() != null)
			{
				logger.debug("AP {}: Backend Notification: Device {} is unreachable", this.accessPoint.getID(), deviceDTO.getDeviceId());

				// Recording the device as not continuable at address 0 makes it behind by the
				// whole currentAddress. If that exceeds tolerableRepeatBytes, checkDeviceProgress
				// aborts the device.
				updateAndCheckDeviceUpdateMetaData(deviceDTO.getDeviceId(), false, 0);

				unicastErrorCount++;

				// If devices remain in the queue, the same phase step is repeated so the next
				// device is addressed. Otherwise the matching phase is re-entered, and the raised
				// error count keeps it repeating.
				if (!unicastQueue.isEmpty())
				{
					this.performNextStep(this.getHandlerState());
				} else
				{
					switch (this.getHandlerState())
					{
					case INITIALISING:
						this.performNextStep(HandlerState.INIT);
						break;
					case CONTINUING:
						this.performNextStep(HandlerState.CONTINUE);
						break;
					case ENDING:
						this.performNextStep(HandlerState.END);
						break;
					default:
						this.performNextStep(HandlerState.CONTINUE);
						break;
					}

				}
			} else
			{
				logger.debug("AP {}: Backend Notification: Device {} is unreachable", this.accessPoint.getID(), "UNKNOWN");
			}

			break;

		case UNKNOWN_PARAMETER:
			DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();

			deviceCPNDTO.init(rawNotification);

			logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}", this.accessPoint.getID(), baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(), deviceCPNDTO.getParameterName());
			break;

		default:

			logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", this.accessPoint.getID(), baseNotification.getNotificationType());

			break;
		}
	}

	protected void updateAndCheckDeviceUpdateMetaData(String deviceID, boolean continueable, int requestedAddress)
	{
		// Replies from devices that are not in deviceMap are not tracked; such devices are aborted
		// instead.
		HMIPDevice device = deviceMap.get(deviceID);

		if (device != null)
		{
			device.getDeviceUpdateMetaData().setContinuable(continueable);
			device.getDeviceUpdateMetaData().setRequestedAddress(requestedAddress);

			checkDeviceProgress(device);
		}

		// if the device is not part of this update, then abort it
		else
		{
			abortDevice(deviceID);
		}
	}

	private void checkDeviceProgress(HMIPDevice device)
	{
		// A positive value means the device wants data from before currentAddress. A zero or
		// negative value means it is level with or ahead of the multicast.
		int behind = (this.currentAddress - device.getDeviceUpdateMetaData().getRequestedAddress());

		// if device not continuable or there is a backlog, then increment
		// internal error
		if ((behind > 0) || (!device.getDeviceUpdateMetaData().isContinuable()))
		{
			// An error is counted only while the backlog stays under the tolerance. For example,
			// with currentAddress 2048, a requested address of 1792 and a tolerance of 512, the
			// backlog is 256, so one error is counted. If the backlog equals the tolerance
			// exactly, nothing is counted and the device is not aborted for its distance.
			if (behind < this.tolerableRepeatBytes)
			{
				incrementInternalErrorCounter(device.getID());

				logger.debug("AP {}: Device {} has {} errors", this.accessPoint.getID(), device.getID(), getInternalErrorCounter(device.getID()));
			}
		}

		// A device is dropped once it is more than tolerableRepeatBytes behind or has collected
		// more than 10 internal errors, whichever comes first.
		if ( (behind > this.tolerableRepeatBytes) || (getInternalErrorCounter(device.getID()) > 10))
		{
			abortDevice(device.getID());
		}
	}
}
