/*
 * Keeps one access point on a blacklist for ten minutes. The blacklist is a Vert.x local map keyed
 * by access point id. startTimeout cancels any timer stored on an existing entry, schedules this
 * same object as a one-shot timer handler, and stores a fresh entry holding the new timer id, the
 * current time and the AP_EXCHANGE reason. When the timer fires, handle drops the entry. The map
 * name matches the one GetEncryptedNetworkkeyResponseHandler opens, so both see and can clear the
 * same entries.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Handler to detect timeouts and remove the AP from the blacklist
 */
public class AccessPointBlackListTimeoutHandler implements Handler<Long> {

	IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointBlackListTimeoutHandler.class);
	
	private final static long BLACKLIST_TIMEOUT = 600000L;         //10 Minutes
	
	private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	
	private final String accessPointId;
	
	private final Vertx vertx;
	
	public AccessPointBlackListTimeoutHandler(String accessPointId, Vertx vertx) {
		this.accessPointId = accessPointId;
		this.vertx = vertx;
		
		// Local maps are shared by name within this Vert.x instance, so entries written here are
		// visible to other handlers that open the same name.
		blackListAccessPoints = vertx.sharedData().
				getLocalMap("server.hmip.core.access.point.blacklist"); 
	}
	
	/**
	 * Set the AP on the Access point blacklist and restart the timer if
	 * apId already on list 
	 */
	public void startTimeout() {
		if(blackListAccessPoints.get(this.accessPointId) != null) {
			ShareableAccessPointBlackListItem blackListItem = blackListAccessPoints.get(this.accessPointId);
			// A timer id of 0 counts as no timer; cancelling a nonzero old timer stops it from
			// firing and removing the refreshed entry early.
			if(blackListItem.getTimerId() != 0L) {
				vertx.cancelTimer(blackListItem.getTimerId());
			}
		}
		
		// Passing this makes handle run once the 600000 ms delay expires.
		long timerId = vertx.setTimer(BLACKLIST_TIMEOUT, this);
		
		ShareableAccessPointBlackListItem blackListItem = 
				new ShareableAccessPointBlackListItem(accessPointId, System.currentTimeMillis(), 
						timerId, ShareableAccessPointBlackListItem.BlackListReason.AP_EXCHANGE);
		
		blackListAccessPoints.put(accessPointId, blackListItem);
	}

	@Override
	public void handle(Long timerID) {
		// The entry is removed whatever timer id fired; the stored id is only written to the debug
		// log.
		if(blackListAccessPoints.get(this.accessPointId) != null) {
			logger.debug("AP {}: blacklist timeout occured but the timer id {}, expected timer id {}", 
				this.accessPointId, timerID, blackListAccessPoints.get(this.accessPointId).getTimerId());
			blackListAccessPoints.remove(this.accessPointId);
		}
	}

}
