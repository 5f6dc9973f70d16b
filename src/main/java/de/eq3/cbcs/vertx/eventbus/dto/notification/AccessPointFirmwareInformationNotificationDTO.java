package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * This class represents a {@link AccessPointNotificationDTO} that additional
 * contains update available information about firmware.
 *
 */
public class AccessPointFirmwareInformationNotificationDTO
        extends AccessPointNotificationDTO {

    private boolean updateAvailable;
    private String packVersion;

    /**
     * Public constructor.
     */
    public AccessPointFirmwareInformationNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id
     * @param callerId
     *            the caller id
     * @param requestId
     *            the request id
     * @param notificationType
     *            the notification type
     * @param updateAvailable
     *            the update available flag
     * @param packVersion
     *            the pack version string
     */
    public AccessPointFirmwareInformationNotificationDTO(
            final String accessPointId, final String callerId,
            final int requestId, final BackendNotificationType notificationType,
            final boolean updateAvailable, final String packVersion) {
        super(accessPointId, callerId, requestId, notificationType);

        this.updateAvailable = updateAvailable;
        this.packVersion = packVersion;
    }

    /**
     * Gets whether update is available or not.
     *
     * @return <code>true</code> if the update is available, otherwise
     *         <code>false</code>
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Set whether an update is available or not.
     *
     * @param updateAvailable
     *            <code>true</code> if an update is available, <code>false</code>
     *            otherwise
     */
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    /**
     * Get the pack version.
     *
     * @return the pack version string
     */
    public String getPackVersion() {
        return packVersion;
    }

    /**
     * Set the pack version.
     *
     * @param packVersion
     *            the version string
     */
    public void setPackVersion(String packVersion) {
        this.packVersion = packVersion;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        this.updateAvailable = json.getBoolean(
                "accesspoint.update.available", false);
        this.packVersion = json.getString(
                "accesspoint.pack.version");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.put("accesspoint.update.available",
                this.updateAvailable);
        json.put("accesspoint.pack.version",
                this.packVersion);

        return json;
    }
}
