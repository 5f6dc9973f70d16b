/*
 * Carries a frame's bytes over the event bus together with the id of the access point it came
 * from, a timestamp and an optional RSSI value. init reads these fields from a JsonObject after
 * the parent's fields, and toJson writes them the same way.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class IncomingFrameDTO extends AbstractDataTransferObject
{
    /**
     * The RSSI key is a plain literal kept in this class, not in EventBusObjectIdentifier.
     */
    private static final String RSSI_DEVICE = "RSSI_DEVICE";
    private String accessPointId;
    private byte[] frameData;
    private long timeStamp;
    /**
     * Boxed so that a missing RSSI stays null instead of becoming 0; getInteger without a default
     * returns null for an absent key.
     */
    private Integer rssi;

    public IncomingFrameDTO()
    {

    }

    public IncomingFrameDTO(final String accessPointId, final byte[] frameData, final long timeStamp, final Integer rssi)
    {
        this.accessPointId = accessPointId;
        this.frameData = frameData;
        this.timeStamp = timeStamp;
        this.rssi = rssi;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public void setAccessPointId(final String accessPointId)
    {
        this.accessPointId = accessPointId;
    }

    public byte[] getFrameData()
    {
        return frameData;
    }

    public void setFrameData(final byte[] frameData)
    {
        this.frameData = frameData;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(final long timeStamp)
    {
        this.timeStamp = timeStamp;
    }


    public Integer getRssi()
    {
        return rssi;
    }

    public void setRssi(Integer rssi)
    {
        this.rssi = rssi;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);

        this.accessPointId = json.getString("accesspoint.id");

        // Frame data is replaced only when the key exists, so on a reused object a missing key
        // keeps the old bytes.
        if (json.containsKey("frame.data"))
        {
            this.frameData = json.getBinary("frame.data");
        }

        // A missing timestamp reads as 0.
        this.timeStamp = json.getLong("frame.timestamp", 0L);
        this.rssi = json.getInteger(RSSI_DEVICE);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject result = super.toJson();

        result.put("accesspoint.id", this.accessPointId);
        result.put("frame.data", this.frameData);
        result.put("frame.timestamp", this.timeStamp);
        result.put(RSSI_DEVICE, this.rssi);

        return result;
    }

}
