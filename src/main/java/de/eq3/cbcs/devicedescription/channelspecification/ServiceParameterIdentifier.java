/*
 * Names the service statistic parameters of a device as string constants, each tagged with a
 * ParameterDocumentation text. The interface has no methods: it is only a place to hold shared
 * identifiers.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Fields declared in an interface are implicitly public, static and final, so each constant is a
 * compile-time string that any class can refer to or implement the interface to use unqualified.
 */
public interface ServiceParameterIdentifier {

    /**
     * Each constant's value is spelled exactly like its field name, and Java string comparison is
     * case sensitive, so changing either spelling changes the identifier that other code matches
     * against.
     */
    @ParameterDocumentation(text = "Service statistic parameter for the test status of the device")
    String TEST_STATUS = "TEST_STATUS";

    /**
     * The version entries (boot loader, application, os, hardware) are kept as separate
     * identifiers, so each version is looked up on its own key.
     */
    @ParameterDocumentation(text = "Service statistic parameter for the boot loader version of the device")
    String BOOTLOADER_VERSION = "BOOTLOADER_VERSION";

    @ParameterDocumentation(text = "Service statistic parameter for the application version of the device")
    String APPLICATION_VERSION = "APPLICATION_VERSION";

    @ParameterDocumentation(text = "Service statistic parameter for the os version of the device")
    String OS_VERSION = "OS_VERSION";

    @ParameterDocumentation(text = "Service statistic parameter for the hardware version of the device")
    String HARDWARE_VERSION = "HARDWARE_VERSION";

    /**
     * From here on, the constants name counters, each counting one kind of event on the device,
     * such as wake ups, OTAU attempts or factory resets.
     */
    @ParameterDocumentation(text = "Service statistic parameter for the number of wake ups of the device")
    String WAKEUP_COUNTER = "WAKEUP_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of OTAU attempts of the device")
    String OTAU_ATTEMPTS_COUNTER = "OTAU_ATTEMPTS_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of factory resets of the device")
    String FACTORY_RESET_COUNTER = "FACTORY_RESET_COUNTER";

    /**
     * The alarm counters are split into primary, secondary and intrusion, each a separate
     * identifier, so a change to one constant's string affects only that counter.
     */
    @ParameterDocumentation(text = "Service statistic parameter for the number of secondary alarms of the device")
    String PRIMARY_ALARM_COUNTER = "PRIMARY_ALARM_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of secondary alarms of the device")
    String SECONDARY_ALARM_COUNTER = "SECONDARY_ALARM_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of intrusion alarms of the device")
    String INTRUSION_ALARM_COUNTER = "INTRUSION_ALARM_COUNTER";

    /**
     * Smoke tests and communication tests are each counted by trigger: separate identifiers for
     * button and command, and for communication tests also one for tests received.
     */
    @ParameterDocumentation(text = "Service statistic parameter for the number of smoke test started by button of the device")
    String SMOKE_TEST_BUTTON_COUNTER = "SMOKE_TEST_BUTTON_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of smoke test started by command of the device")
    String SMOKE_TEST_COMMAND_COUNTER = "SMOKE_TEST_COMMAND_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of communication tests started by button of the device")
    String COMMUNICATION_TEST_BUTTON_COUNTER = "COMMUNICATION_TEST_BUTTON_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of communication tests started by command of the device")
    String COMMUNICATION_TEST_COMMAND_COUNTER = "COMMUNICATION_TEST_COMMAND_COUNTER";

    @ParameterDocumentation(text = "Service statistic parameter for the number of received communication tests of the device")
    String COMMUNICATION_TEST_RECEIVED_COUNTER = "COMMUNICATION_TEST_RECEIVED_COUNTER";

}
