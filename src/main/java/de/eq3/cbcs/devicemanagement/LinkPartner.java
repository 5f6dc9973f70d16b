/*
 * Describes one link from a device channel to a partner. The link is identified by partner ID and
 * channel index, and it carries the partner's address and a state that starts as ESTABLISHED.
 * HMIPDevice.updateLinkConfigPending reads that state to decide whether link configuration is
 * still pending.
 */
package de.eq3.cbcs.devicemanagement;

public class LinkPartner {

    /**
     * Partner ID that isCentralDeviceLink tests for.
     */
    public static final String CENTRAL_DEVICE_LINK_PARTNER_ID = "CENTRAL_DEVICE";

    private String linkPartnerID;
    private String linkPartnerAddress;
    private int channelIndex;
    private LinkState state = LinkState.ESTABLISHED;

    private LinkPartner() {
        // hide default constructor
    }

    public LinkPartner(String linkPartnerID, int channelIndex, String linkPartnerAddress) {
        this();
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.linkPartnerAddress = linkPartnerAddress;
    }

    public String getLinkPartnerID() {
        return linkPartnerID;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getAddress() {
        return linkPartnerAddress;
    }

    public LinkState getState() {
        return state;
    }

    public void setState(LinkState state) {
        this.state = state;
    }

    public boolean isCentralDeviceLink() {
        // Throws NullPointerException when the partner ID is null, although equals and hashCode
        // accept a null ID.
        return linkPartnerID.equals(CENTRAL_DEVICE_LINK_PARTNER_ID);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only channelIndex and the partner ID take part, matching equals, so changes to address
        // or state keep a partner's hash and equality unchanged.
        result = prime * result + channelIndex;
        result = prime * result + (linkPartnerID == null ? 0 : linkPartnerID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LinkPartner other = (LinkPartner) obj;
        if (channelIndex != other.channelIndex)
            return false;
        if (linkPartnerID == null) {
            if (other.linkPartnerID != null)
                return false;
        } else if (!linkPartnerID.equals(other.linkPartnerID))
            return false;
        return true;
    }


}
