/*
 * Identifies one device type by label, id, manufacturer code and an inclusive firmware range,
 * where a maxVersion of 0 means no upper bound. findDeviceTypeByVersion uses that range to pick a
 * type for a given firmware version. The owning IDeviceDescription is stored as a back-reference
 * through the protected setter. equals and hashCode ignore the back-reference and the OEM.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.util.core.FirmwareVersion;

import java.util.Collection;

public class DeviceType {

    private final String label;
    private final int id;
    private final int manufacturerCode;
    private final String oem;
    private boolean updatable;
    private final int minVersion;
    private final int maxVersion;
    private IDeviceDescription deviceDescription;

    public DeviceType(String label, int id, int manufacturerCode, String oem, boolean updatable, int minVersion, int maxVersion) {

        this.label = label;
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.oem = oem;
        this.updatable = updatable;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;

    }

    /**
     * Leaves maxVersion at 0, which isVersionMatching treats as unbounded, and deviceDescription
     * at null until an owning description sets it.
     */
    public DeviceType(String label, int id, int manufacturerCode, String oem, boolean updatable, int minVersion) {
        this.label = label;
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.oem = oem;
        this.updatable = updatable;
        this.minVersion = minVersion;
        maxVersion = 0;
    }

    /**
     * Copies the source with a different manufacturer code. The copy points to the same
     * description object as the source, and it equals the source only if the codes match.
     */
    public DeviceType(DeviceType source, int manufacturerCode) {
        this.label = source.label;
        this.id = source.id;
        this.oem = source.oem;
        this.updatable = source.updatable;
        this.minVersion = source.minVersion;
        this.maxVersion = source.maxVersion;
        this.deviceDescription = source.deviceDescription;

        this.manufacturerCode = manufacturerCode;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public String getOem() {
        return oem;
    }

    public boolean isUpdatable() {
        return updatable;
    }


    public IDeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * Protected, so classes in this package such as HMIPDeviceDescription can set the
     * back-reference when they take ownership of a type.
     */
    protected void setDeviceDescription(IDeviceDescription deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public FirmwareVersion getMinVersion() {
        return new FirmwareVersion(minVersion);
    }

    /**
     * A new FirmwareVersion is made for each call. A result built from 0 means this type has no
     * upper version bound.
     */
    public FirmwareVersion getMaxVersion() {
        return new FirmwareVersion(maxVersion);
    }

    /**
     * Both bounds are inclusive. With min 100 and max 0, version 150 matches. With min 100 and max
     * 120, version 121 and version 99 do not match.
     */
    boolean isVersionMatching(int version) {
        if (version >= minVersion) {
            if (maxVersion == 0 ) {
                return true;
            } else if (version <= maxVersion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in the collection's iteration order, so with overlapping ranges the
     * order decides which type wins. It returns null for a null collection or when nothing
     * matches.
     */
    public static DeviceType findDeviceTypeByVersion(Collection<DeviceType> deviceTypes, int version) {

        if (deviceTypes != null) {
            for (DeviceType devType : deviceTypes) {
                if (devType.isVersionMatching(version)) {
                    return devType;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same fields as equals, leaving out oem and deviceDescription. 1231 and 1237 are the
     * values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + manufacturerCode;
        result = prime * result + maxVersion;
        result = prime * result + minVersion;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + (updatable ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // DeviceType.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceType other = (DeviceType) obj;
        if (id != other.id) {
            return false;
        }
        if (manufacturerCode != other.manufacturerCode) {
            return false;
        }
        if (maxVersion != other.maxVersion) {
            return false;
        }
        if (minVersion != other.minVersion) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (updatable != other.updatable) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DeviceType [label=" + label + ", id=" + id + ", manufacturerCode=" + manufacturerCode
            + ", updatable=" + updatable + ", minVersion=" + minVersion + ", maxVersion=" + maxVersion + "]";
    }

}
