/*
 * Lists the state codes an update handler reports; getByValue maps a transmitted name back to its
 * constant.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

/**
 * State reports of an update handler on <code>firmware.update.handler.response</code>.
 */
public enum OTAUHandlerResponseCode {

    TASK_STARTED,
    TASK_CONTINUED,
    TASK_ABORTED,
    TASK_SUSPENDED,
    TASK_FINISHED,
    DEVICE_ABORTED,
    UNKNOWN;

    /**
     * Matching is exact and case-sensitive. For example, "TASK_STARTED" gives TASK_STARTED, while
     * "task_started", null or any unknown text gives UNKNOWN, never null.
     */
    public static OTAUHandlerResponseCode getByValue(String value) {
        for (OTAUHandlerResponseCode responseCode : values()) {
            if (responseCode.name().equals(value)) {
                return responseCode;
            }
        }
        return UNKNOWN;
    }
}
