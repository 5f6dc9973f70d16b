package de.eq3.cbcs.devicemanagement;

/**
 * Version information of an access point.
 */
public interface IVersionInformation {

    /**
     * @return the application version of the coprocessor as "major.minor.patch"
     */
    String getCoprocessorApplicationVersionAsMajorMinorPatch();
}
