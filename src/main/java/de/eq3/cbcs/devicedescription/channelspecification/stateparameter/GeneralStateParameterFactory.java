/*
 * Fills the caller's map with the state parameter definitions of the subtype "default", each keyed
 * by its name and that subtype. Every definition has the physical type INTEGER and differs in
 * logical type, operations, converter and range. Similar parameters come from tables walked by
 * loops, and all go through the two put helpers: one builds the StateParameter, the other computes
 * the key.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import static de.eq3.cbcs.devicedescription.channelspecification.StateParameterIdentifier.*;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.StateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionDataType;

import java.util.HashMap;

/**
 * State parameters of actuator, sensor and smoke detector channels (subtype "default"). Their physical
 * values are what HMIPApplicationHandler cuts out of the status data; the error flags all get the whole
 * error code and test their bit.
 */
public class GeneralStateParameterFactory {

    /**
     * Operation sets are bit flags of IOOperations combined with OR: READ_EVENT for values only
     * read, READ_WRITE_EVENT for switchable ones and WRITE for commands.
     */
    private static final byte READ_EVENT = IOOperations.READ | IOOperations.EVENT;
    private static final byte READ_WRITE_EVENT = IOOperations.READ | IOOperations.WRITE | IOOperations.EVENT;
    private static final byte WRITE = IOOperations.WRITE;
    /**
     * Held once as a byte, so every parameter written by direct execution carries the same action
     * type value.
     */
    private static final byte EXECUTION_START = DirectExecutionActionType.EXECUTION_START.getValue();

    /**
     * Entries go in a fixed order; since the key is name and subtype, a name put twice keeps only
     * its last definition.
     */
    public static void fillStateParameterList(HashMap<ParameterMapKey, StateParameter> list)
            throws NoSuchTypeConverterException {
        // Each plain flag becomes the read-and-event boolean that StateParameterFactory builds for
        // its name.
        for (String flag : new String[] { CHANGE_OVER, DATE_TIME_UNKNOWN, DEW_POINT_ALARM, EMERGENCY_OPERATION,
            ENERGY_COUNTER_OVERFLOW, EXTERNAL_CLOCK, HUMIDITY_ALARM, HUMIDITY_LIMITER, MOTION, MOTION_DETECTION_ACTIVE,
            PASSAGE_COUNTER_OVERFLOW, PRESENCE_DETECTION_ACTIVE, PRESENCE_DETECTION_STATE, RAINING, RAIN_COUNTER_OVERFLOW,
            SELF_CALIBRATION_RESULT, SUNSHINEDURATION_OVERFLOW, SUNSHINE_THRESHOLD_OVERRUN, TACTILE_SWITCH,
            TEMPERATURE_LIMITER, WIND_THRESHOLD_OVERRUN }) {
            put(list, StateParameterFactory.createReadEventBooleanIntegerParameter(flag));
        }
        // bits of the error code
        String[] errorFlags = { ERROR_OVERHEAT, ERROR_OVERLOAD, ERROR_UNDERVOLTAGE, ERROR_UPDATE, SABOTAGE, SENSOR_ERROR,
            TEMPERATURE_OUT_OF_RANGE, ERROR_WIND_NORTH };
        // The array index is the bit: ERROR_OVERHEAT at 0 tests mask 0x01, SABOTAGE at 4 tests
        // 0x10 and ERROR_WIND_NORTH at 7 tests 0x80, so reordering the array moves the bits.
        for (int i = 0; i < errorFlags.length; i++) {
            put(list, errorFlags[i], LogicalType.BOOLEAN, READ_EVENT, new BoolToInteger(1 << i), false, false, true);
        }
        // These two take fixed masks, not a position in the array; an error code of 0x41, for
        // example, reads as true for both.
        put(list, ERROR_WIND_COMMUNICATION, LogicalType.BOOLEAN, READ_EVENT, new BoolToInteger(0x40), false, false, true);
        put(list, POWER_MAINS_FAILURE, LogicalType.BOOLEAN, READ_EVENT, new BoolToInteger(0x01), false, false, true);
        // The whole error code as a number from 0 to 255, with no converter given.
        put(list, ERROR_CODE, LogicalType.INTEGER, READ_EVENT, null, 0, 0, 255);

        // written with EXECUTION_START: the level (data index 0), the ramp time (1) and the on time (2)
        put(list, new StateParameter(STATE, LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(READ_WRITE_EVENT), null,
            false, false, true, EXECUTION_START, (byte) 0));
        // Factor 200: a level of 1.0 is written as 200 and 0.5 as 100, and reading 150 gives 0.75.
        put(list, new StateParameter(LEVEL, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(READ_WRITE_EVENT),
            new DoubleToInteger(200.0, 0.0), 0.0, 0.0, 1.0, EXECUTION_START, (byte) 0));
        put(list, LEVEL_2, LogicalType.FLOAT, READ_WRITE_EVENT, new DoubleToInteger(200.0, 0.0), 0.0, 0.0, 1.0);
        // Factor 10 counts tenths: 6553.5 is written as 65535, and 0.25 gives 2.5, which rounds to
        // 3.
        put(list, new StateParameter(ON_TIME, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(WRITE),
            new DoubleToInteger(10.0, 0.0), 0.0, 0.0, 6553.5, EXECUTION_START, (byte) 2));
        put(list, new StateParameter(RAMP_TIME, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(WRITE),
            new DoubleToInteger(10.0, 0.0), 0.0, 0.0, 6553.5, EXECUTION_START, (byte) 1));
        put(list, SELF_CALIBRATION, LogicalType.ACTION, WRITE, null, false, false, true);

        // codes and counters, with their maximum
        Object[][] readIntegers = { { ACTIVITY_STATE, 3 }, { PROCESS, 1 }, { SECTION, 15 }, { CURRENT_PASSAGE_DIRECTION, 1 },
            { LAST_PASSAGE_DIRECTION, 1 }, { PASSAGE_COUNTER_VALUE, 127 }, { PASSAGE_SPEED, 2046 }, { SUNSHINEDURATION, 16383 },
            { TIME_OF_OPERATION, Integer.MAX_VALUE }, { WEEK_PROGRAM_CHANNEL_LOCKS, 0xFFFFFF },
            { SMOKE_DETECTOR_ALARM_STATUS, 3 }, { SMOKE_DETECTOR_TEST_RESULT, 7 } };
        // Each row is a name and its maximum; the default and minimum are 0, and the maximum stays
        // the boxed Integer of the row.
        for (Object[] parameter : readIntegers) {
            put(list, (String) parameter[0], LogicalType.INTEGER, READ_EVENT, null, 0, 0, parameter[1]);
        }
        Object[][] commands = { { WEEK_PROGRAM_TARGET_CHANNEL_LOCK, 255 }, { WEEK_PROGRAM_TARGET_CHANNEL_LOCKS, 0xFFFFFF },
            { SMOKE_DETECTOR_COMMAND, 255 }, { ACOUSTIC_ALARM_SELECTION, 255 }, { OPTICAL_ALARM_SELECTION, 255 } };
        // The same layout, but write-only, for commands and selections sent to the device.
        for (Object[] parameter : commands) {
            put(list, (String) parameter[0], LogicalType.INTEGER, WRITE, null, 0, 0, parameter[1]);
        }
        // SmokeDetectorEvent has the single name NO_OPERATION, so the default, minimum and maximum
        // all equal it; a constant added after it becomes the maximum.
        String[] events = SmokeDetectorEvent.getNames();
        put(list, new StateParameter(SMOKE_DETECTOR_EVENT, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(WRITE),
            new StringEnumToInteger(events), events[0], events[0], events[events.length - 1],
            DirectExecutionActionType.SMOKE_DETECTOR_EVENT.getValue(), (byte) 0, DirectExecutionDataType.ENUMERATION.getValue()));

        // measured values: factor and offset of the physical value, minimum, maximum
        Object[][] measurements = { { CURRENT, 1.0, 0.0, 0.0, 65534.0 }, { ENERGY_COUNTER, 10.0, 0.0, 0.0, 838860.7 },
            { POWER, 100.0, 0.0, 0.0, 163830.0 }, { VOLTAGE, 10.0, 0.0, 0.0, 409.4 }, { FREQUENCY, 100.0, -4800.0, 48.0, 68.45 },
            { ILLUMINATION, 100.0, 0.0, 0.0, 163830.0 }, { CURRENT_ILLUMINATION, 100.0, 0.0, 0.0, 163830.0 },
            { RAIN_COUNTER, 10.0, 0.0, 0.0, 1638.2 }, { WIND_SPEED, 10.0, 0.0, 0.0, 204.6 },
            { WIND_DIR_RANGE, 1 / 22.5, 0.0, 0.0, 315.0 } };
        // Rows are name, factor, offset, minimum and maximum, and the minimum is also the default.
        // FREQUENCY shows the offset: 48.0 gives 48.0 * 100 - 4800 = 0, and 68.45 gives 2045. The
        // casts need double literals for factor and offset; an integer literal would throw
        // ClassCastException.
        for (Object[] parameter : measurements) {
            put(list, (String) parameter[0], LogicalType.FLOAT, READ_EVENT,
                new DoubleToInteger((Double) parameter[1], (Double) parameter[2]), parameter[3], parameter[3], parameter[4]);
        }
        // Factor 0.5 halves the degrees: 360 is written as 180, and physical 90 reads back as 180.
        put(list, WIND_DIR, LogicalType.INTEGER, READ_EVENT, new IntegerToInteger(0.5, 0.0), 0, 0, 360);
    }

    /**
     * Builds a definition with no direct execution data, always with physical type INTEGER.
     */
    private static void put(HashMap<ParameterMapKey, StateParameter> list, String name, LogicalType logicalType, byte ops,
            ITypeConverter converter, Object defaultValue, Object min, Object max) throws NoSuchTypeConverterException {
        put(list, new StateParameter(name, logicalType, PhysicalType.INTEGER, new IOOperations(ops), converter, defaultValue,
            min, max));
    }

    /**
     * The key is the parameter's name with subtype "default"; HashMap.put replaces any earlier
     * entry under that key.
     */
    private static void put(HashMap<ParameterMapKey, StateParameter> list, StateParameter parameter) {
        list.put(new ParameterMapKey(parameter.getName(), "default"), parameter);
    }
}
