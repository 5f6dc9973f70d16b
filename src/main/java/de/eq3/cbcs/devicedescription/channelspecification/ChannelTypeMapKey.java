/*
 * Immutable map key pairing a channel type name with the version of its definition, used to index
 * the channel type definition holders. Equality and hashing treat a null part as the text "null".
 */
package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Identifies a channel type definition: the channel type name and the version of its definition.
 */
public class ChannelTypeMapKey {

    private final String channelTypeName;
    private final String channelTypeVersion;

    public ChannelTypeMapKey(String channelTypeName, String channelTypeVersion) {
        this.channelTypeName = channelTypeName;
        this.channelTypeVersion = channelTypeVersion;
    }

    public String getChannelTypeName() {
        return channelTypeName;
    }

    public String getChannelTypeVersion() {
        return channelTypeVersion;
    }

    @Override
    public int hashCode() {
        // String.valueOf turns null into "null", so neither part throws; as a result, a key with a
        // null version equals a key whose version is the literal "null".
        return 31 * String.valueOf(channelTypeName).hashCode() + String.valueOf(channelTypeVersion).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelTypeMapKey)) {
            return false;
        }
        ChannelTypeMapKey other = (ChannelTypeMapKey) obj;
        // Compares the same valueOf forms that hashCode hashes, so keys that are equal always
        // share a hash.
        return String.valueOf(channelTypeName).equals(String.valueOf(other.channelTypeName))
            && String.valueOf(channelTypeVersion).equals(String.valueOf(other.channelTypeVersion));
    }

    @Override
    public String toString() {
        // Prints as name:version, with a null part printed as "null".
        return channelTypeName + ":" + channelTypeVersion;
    }
}
