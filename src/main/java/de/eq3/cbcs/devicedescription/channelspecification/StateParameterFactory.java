/*
 * Builds, on first use and under the class lock, one shared map of state parameters keyed by
 * identifier and subtype. It mixes entries made here by private helpers, all with the subtype
 * "default", with entries added by the general and climate filler factories. Each helper combines
 * IOOperations flags into a byte and passes it to a StateParameter constructor along with the
 * logical and physical type, an optional converter and trailing values. If any step throws, the
 * error is logged and the partial map is kept and returned, and later calls do not rebuild it.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.ClimateStateParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.GeneralStateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.HashMap;

public class StateParameterFactory {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(StateParameterFactory.class);

    /**
     * Stays null until the first call; after that every caller receives this same map object
     * directly.
     */
    private static HashMap<ParameterMapKey, StateParameter> stateParameterList = null;

    public synchronized static HashMap<ParameterMapKey, StateParameter> getStateParameterList() {

        if (stateParameterList == null) {
            // The field is assigned before filling, so an exception leaves a non-null partial map
            // and later calls skip the build.
            stateParameterList = new HashMap<>();
            try {
                // Every entry put directly in this method uses the subtype "default" together with
                // its identifier as the key.
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.DUTY_CYCLE, "default"),
                        createReadEventBooleanIntegerParameter(StateParameterIdentifier.DUTY_CYCLE));
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.UNREACH, "default"),
                        createReadEventBooleanIntegerParameter(StateParameterIdentifier.UNREACH));
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.LOW_BAT, "default"),
                        createReadEventBooleanIntegerParameter(StateParameterIdentifier.LOW_BAT));
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.OPERATING_VOLTAGE, "default"),
                        createOperatingVoltageParameter());
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.RSSI_DEVICE, "default"),
                        createReadEvent8bitSignedIntegerParameter(StateParameterIdentifier.RSSI_DEVICE));
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.RSSI_PEER, "default"),
                        createReadEvent8bitSignedIntegerParameter(StateParameterIdentifier.RSSI_PEER));

                // General e.g. Channel State
                GeneralStateParameterFactory.fillStateParameterList(stateParameterList);

                // HashMap.put replaces any existing value, so these entries win over anything the
                // general filler may have stored under the same key.
                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.RESET_MOTION, "default"),
                        createStop(StateParameterIdentifier.RESET_MOTION));

                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.RESET_PRESENCE, "default"),
                        createStop(StateParameterIdentifier.RESET_PRESENCE));

                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.STOP, "default"),
                        createStop(StateParameterIdentifier.STOP));

                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.PRESS_SHORT, "default"),
                        createEventActionIntegerParameter(StateParameterIdentifier.PRESS_SHORT));

                stateParameterList.put(new ParameterMapKey(StateParameterIdentifier.PRESS_LONG, "default"),
                        createEventActionIntegerParameter(StateParameterIdentifier.PRESS_LONG));

                // The climate filler runs last, after every direct put in this method.
                ClimateStateParameterFactory.fillStateParameterList(stateParameterList);

            } catch (Exception e) {
                // Any exception, including NoSuchTypeConverterException from the helpers, ends
                // filling at that step; callers only see a shorter map, not an error.
                logger.error("SYSTEM: the state parameters could not all be created", e);
                return stateParameterList;
            }
        }
        return stateParameterList;
    }

    /**
     * Public, unlike the other helpers; it builds a readable, event-reporting parameter with
     * logical type BOOLEAN stored as INTEGER, without a converter, and with the values false,
     * false, true.
     */
    public static StateParameter createReadEventBooleanIntegerParameter(String identifier)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        // Compound assignment on a byte includes an implicit narrowing cast, so ops stays a byte
        // holding both the READ and EVENT bits.
        ops |= IOOperations.EVENT;
        StateParameter parameter = new StateParameter(identifier, LogicalType.BOOLEAN, PhysicalType.INTEGER,
                new IOOperations(ops), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true));
        return parameter;
    }

    private static StateParameter createOperatingVoltageParameter() throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        // The only parameter here with logical type FLOAT; DoubleToInteger is given 10.0 and 0.0,
        // and the parameter gets 0.0, 0.0 and 25.2 as its trailing values.
        StateParameter parameter = new StateParameter(StateParameterIdentifier.OPERATING_VOLTAGE, LogicalType.FLOAT,
                PhysicalType.INTEGER, new IOOperations(ops), new DoubleToInteger(10.0, 0.0), 0.0, 0.0, 25.2);
        return parameter;
    }

    /**
     * Used for RESET_MOTION, RESET_PRESENCE and STOP alike: a write-only ACTION parameter without
     * READ or EVENT, passing the two extra bytes 0x03 and 0x00 to the longer constructor.
     */
    private static StateParameter createStop(String parameterName) throws NoSuchTypeConverterException {
        byte ops = IOOperations.WRITE;
        StateParameter parameter = new StateParameter(parameterName, LogicalType.ACTION, PhysicalType.INTEGER,
                new IOOperations(ops), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
                (byte) 0x0003, (byte) 0x0000);
        return parameter;
    }

    /**
     * Only the EVENT flag is set, so PRESS_SHORT and PRESS_LONG are reported by the device but are
     * neither read nor written; both extra bytes are 0x42.
     */
    private static StateParameter createEventActionIntegerParameter(String identifier)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.EVENT;
        StateParameter parameter = new StateParameter(identifier, LogicalType.ACTION, PhysicalType.INTEGER,
                new IOOperations(ops), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
                (byte) 0x0042, (byte) 0x0042);

        return parameter;
    }

    /**
     * Serves both RSSI_DEVICE and RSSI_PEER; the values 0, -128 and 127 lie within the signed
     * 8-bit range, matching the 8 passed to IntegerToSignedInteger.
     */
    private static StateParameter createReadEvent8bitSignedIntegerParameter(String identifier)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.EVENT;
        StateParameter parameter = new StateParameter(identifier, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations(ops), new IntegerToSignedInteger(1.0, 0.0, 8), 0, -128, 127);
        return parameter;
    }

}
