package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.Bootloader;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommonSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HMIPStack;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacWiredSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.SubSystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.TRXAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives a radio module through its comm device: holds the module's subsystems and one CommunicationData per
 * access point, and hands every message the module sends to the subsystem named by its first byte.
 */
public class HMIPTRXCommAdapter {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXCommAdapter.class);

	private final ICommDevice commDevice;

	private final CommonSubsystem commonSubsystem = new CommonSubsystem();

	private final TRXAdapter trxAdapter = new TRXAdapter();

	private final HMIPStack hmipStack = new HMIPStack();

	private final Bootloader bootloader = new Bootloader();

	private final LowLevelMacWiredSubsystem lowLevelMacWired = new LowLevelMacWiredSubsystem();

	private final SubSystem[] subsystems = { commonSubsystem, trxAdapter, hmipStack, bootloader, lowLevelMacWired };

	private final Map<String, CommunicationData> communicationData = new ConcurrentHashMap<>();

	public HMIPTRXCommAdapter(ICommDevice commDevice) {
		this.commDevice = commDevice;
		commDevice.setReceiver(this::messageReceived);
	}

	/**
	 * Opens the comm device named by the setting {@code Adapter.CommDevice}, created with its no-arg constructor.
	 *
	 * @return an adapter on the comm device
	 * @throws ReflectiveOperationException if the class can't be found or created
	 */
	public static HMIPTRXCommAdapter open() throws ReflectiveOperationException {
		String className = ServiceProperties.get("Adapter.CommDevice");
		return new HMIPTRXCommAdapter((ICommDevice) Class.forName(className).getDeclaredConstructor().newInstance());
	}

	/**
	 * Connects an access point; commands for it are sent with its CommunicationData, whose transaction id the
	 * responses carry.
	 *
	 * @param accessPointId the access point id
	 * @return the CommunicationData of the access point
	 */
	public CommunicationData connect(String accessPointId) {
		return communicationData.computeIfAbsent(accessPointId, id -> {
			CommunicationData commData = new CommunicationData(commDevice, id);
			// the counters exist before the receiving thread reads them
			for (SubSystem subsystem : subsystems) {
				commData.getSequenceCounter(subsystem);
			}
			return commData;
		});
	}

	/**
	 * Disconnects an access point: the module's messages for it are dropped from now on.
	 */
	public void disconnect(String accessPointId) {
		communicationData.remove(accessPointId);
	}

	/**
	 * Closes the comm device, if it can be closed.
	 */
	public void close() throws Exception {
		if (commDevice instanceof AutoCloseable) {
			((AutoCloseable) commDevice).close();
		}
	}

	/**
	 * @return the CommunicationData of a connected access point, else null
	 */
	public CommunicationData getCommunicationData(String accessPointId) {
		return communicationData.get(accessPointId);
	}

	public CommonSubsystem getCommonSubsystem() {
		return commonSubsystem;
	}

	public TRXAdapter getTRXAdapter() {
		return trxAdapter;
	}

	public HMIPStack getHMIPStack() {
		return hmipStack;
	}

	public Bootloader getBootloader() {
		return bootloader;
	}

	public LowLevelMacWiredSubsystem getLowLevelMacWiredSubsystem() {
		return lowLevelMacWired;
	}

	/** Adds a listener for the responses of every subsystem. */
	public void addResponseListener(IResponseListener listener) {
		for (SubSystem subsystem : subsystems) {
			subsystem.addResponseListener(listener);
		}
	}

	public void addIdentifyListener(IIdentifyEventListener listener) {
		commonSubsystem.addIdentifyReceivedListener(listener);
	}

	public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
		trxAdapter.addDutyCycleEventListener(listener);
	}

	public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
		hmipStack.addProtocolFrameReceivedListener(listener);
	}

	public void addOtauResponseListener(IOtauResponseListener listener) {
		hmipStack.addOtauResponseListener(listener);
	}

	private void messageReceived(String accessPointId, ByteBuffer message) {
		CommunicationData commData = communicationData.get(accessPointId);
		if (commData == null || !message.hasRemaining()) {
			logger.warn("AP {}: message dropped, access point not connected or message empty", accessPointId);
			return;
		}
		byte subsystemType = message.get();
		for (SubSystem subsystem : subsystems) {
			if (subsystem.getSubsystemType() == subsystemType) {
				try {
					subsystem.handleMessage(message, commData);
				} catch (RuntimeException e) {
					logger.error("AP " + accessPointId + ": malformed message of subsystem " + subsystemType, e);
				}
				return;
			}
		}
		logger.warn("AP {}: message of unknown subsystem {}", accessPointId, subsystemType);
	}
}
