package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Class for cyclic awakening of smoke detectors of old firmware.
 *
 * Check is started in an interval of 12 h (configurable). For each access point, the first old smoke detector
 * is awakened at most each 5 days (configurable). Per check only a percentage of the access points is handled,
 * those with the oldest last check first.
 *
 */
public class CyclicSmokeDetectorAwakening extends AbstractVerticle implements Handler<Long> {

	IEQ3Logger logger = EQ3LoggerFactory.getLogger(CyclicSmokeDetectorAwakening.class);
	private static final String CALLER_ID_AWAKENING = "SMOKE_DETECTOR_AWAKENING";
	private static final long MILLISENDONDS_PER_HOUR = 1000L*60L*60L;
	
	private long minimalCheckInterval = 0;
	private long checkInterval = 0;
	private int checkPercentage = 4;
	
	private HashMap<String, Long> accessPointLastCheckTimestamps = new HashMap<String, Long>();
	private HashMap<String, Object> values;
	private int requestId;
	
	@Override
	public void start() throws Exception {
		super.start();
		if (ServiceProperties.isInitialized()) {
			this.checkInterval = ServiceProperties.getInt("Cyclic.SmokeDetector.CheckInterval", 12) * MILLISENDONDS_PER_HOUR;
			this.minimalCheckInterval = ServiceProperties.getInt("Cyclic.SmokeDetector.MinCheckInterval", 120) * MILLISENDONDS_PER_HOUR;
			this.checkPercentage = ServiceProperties.getInt("Cyclic.SmokeDetector.CheckPercentage", 4);
		}
		else {
			this.checkInterval = 12*MILLISENDONDS_PER_HOUR;
			this.minimalCheckInterval = 120*MILLISENDONDS_PER_HOUR;
		}
		if (this.checkInterval > 0) {
			this.values = new HashMap<String, Object>();
			this.values.put("SMOKE_DETECTOR_EVENT", SmokeDetectorEvent.NO_OPERATION.name());
			vertx.setPeriodic(this.checkInterval, this);
		}
	}

	@Override
	public void start(Future<Void> startedResult) throws Exception {
		super.start(startedResult);
	}

	@Override
	public void handle(Long timer) {
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints = vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");
		if (accessPointMap.size() == 0) {
			logger.debug("SYSTEM: skip cyclic smoke detector check, no access point available");
			return;
		}
		long now = System.currentTimeMillis();
		long minAwakeTimestamp = now - this.minimalCheckInterval;
		int checkAccessPointQuantity = accessPointMap.size() * this.checkPercentage / 100 + 1;
		ArrayList<SortableAccessPoint> accessPointsToAwake = new ArrayList<>();
		for (String accessPointId : accessPointMap.keySet()) {
			if (blackListAccessPoints.get(accessPointId) != null) { // skip black listed access points
				continue;
			}
			Long lastCheckTimestamp = this.accessPointLastCheckTimestamps.get(accessPointId);
			if (lastCheckTimestamp == null) {
				lastCheckTimestamp = (long) 0; // set to 0, to check each new access point
				this.accessPointLastCheckTimestamps.put(accessPointId, lastCheckTimestamp);
			}
			ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
			if (lastCheckTimestamp > minAwakeTimestamp) {
				continue;
			}
			String oldSmokeDetectorDeviceId = null;
			for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
				if (CyclicSmokeDetectorAwakening.isOldSmokeDetector(device)) {
						oldSmokeDetectorDeviceId = device.getID();
					break;
				}
			}
			if (oldSmokeDetectorDeviceId == null) { // remember the check of an access point without old smoke detector, it is checked again after the minimal check interval
				this.accessPointLastCheckTimestamps.put(accessPointId, now);		
			}
			else {
				accessPointsToAwake.add(new SortableAccessPoint(accessPointId, oldSmokeDetectorDeviceId, lastCheckTimestamp));
			}
		}
		logger.debug("SYSTEM: cyclic smoke detector check, {} access point should be awakened", accessPointsToAwake.size());
		Collections.sort(accessPointsToAwake); // access points with oldest last check are on top of list
		int awakenCounter = 0;
		for (SortableAccessPoint sortableAccessPoint : accessPointsToAwake) {
			ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sortableAccessPoint.accessPointId);
			if (accessPoint != null && accessPoint.isConnected()) {
				String deviantAddress = "F00005";
				DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPoint.getID(), 
						sortableAccessPoint.getSmokeDetectorDeviceId(), 1, CALLER_ID_AWAKENING, 
						this.requestId++, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, this.values, deviantAddress);				
				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
				this.accessPointLastCheckTimestamps.put(accessPoint.getID(), now);
				awakenCounter++;
			}
			if (awakenCounter >= checkAccessPointQuantity) {
				break;
			}
		}
		logger.debug("SYSTEM: awaken smoke detector on {} access points", awakenCounter);
	}
	
	
	/**
	 * Check, if device is of type SD (Smoke detector) with an old firmware version.
	 * @param device the device to check
	 * @return true for smoke detector with firmware version 0x0001000B or lower
	 */
	static public boolean isOldSmokeDetector(IDevice device) {
		if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
			return device.getFirmwareVersion() <= 0x0001000B;
		}
		else {
			return false;
		}
	}
	
	
	private class SortableAccessPoint implements Comparable<SortableAccessPoint> {
		
		private final String accessPointId;
		private final String smokeDetectorDeviceId;
		private final long lastCheckTimestamp;
		
		public SortableAccessPoint(String accessPointId, String smokeDetectorDeviceId, long lastCheckTimestamp) {
			super();
			this.accessPointId = accessPointId;
			this.smokeDetectorDeviceId = smokeDetectorDeviceId;
			this.lastCheckTimestamp = lastCheckTimestamp;
		}
		
		/**
		 * @return the smokeDetectorDeviceId
		 */
		public String getSmokeDetectorDeviceId() {
			return smokeDetectorDeviceId;
		}

		@Override
		public int compareTo(SortableAccessPoint o) {
			return Long.compare(this.lastCheckTimestamp, o.lastCheckTimestamp);
		}		
	}
}
