package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingStatusInfo: status, its detail and a description.
 */
public class ThingStatusInfo {

	private final ThingStatus status;
	private final ThingStatusDetail statusDetail;
	/**
	 * This stub has no getter for the description, while the real class offers getDescription().
	 */
	private final String description;

	public ThingStatusInfo(ThingStatus status, ThingStatusDetail statusDetail, String description) {
		this.status = status;
		this.statusDetail = statusDetail;
		this.description = description;
	}

	public ThingStatus getStatus() {
		return status;
	}

	public ThingStatusDetail getStatusDetail() {
		return statusDetail;
	}

	@Override
	public String toString() {
		return status + (statusDetail == ThingStatusDetail.NONE ? "" : " (" + statusDetail + ")")
				+ (description == null ? "" : ": " + description);
	}
}
