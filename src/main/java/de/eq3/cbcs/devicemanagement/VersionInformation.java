/*
 * Holds the coprocessor application version of an access point. The no-argument constructor uses
 * 0.0.0, and the getter returns FirmwareVersion's string form.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.util.core.FirmwareVersion;

/**
 * Version information of an access point; 0.0.0 until the coprocessor reported its version.
 */
public class VersionInformation implements IVersionInformation {

    private final FirmwareVersion coprocessorApplicationVersion;

    public VersionInformation() {
        // The placeholder 0.0.0 stands for a version the coprocessor has not yet reported.
        this(new FirmwareVersion(0, 0, 0));
    }

    public VersionInformation(FirmwareVersion coprocessorApplicationVersion) {
        this.coprocessorApplicationVersion = coprocessorApplicationVersion;
    }

    @Override
    public String getCoprocessorApplicationVersionAsMajorMinorPatch() {
        return coprocessorApplicationVersion.toString();
    }
}
