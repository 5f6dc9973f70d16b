/*
 * Checks the state parameter table StateParameterFactory builds: every identifier constant has an
 * entry, and raw status bytes decode to the expected values.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.eq3.cbcs.devicedescription.StateParameter;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;

public class StateParameterFactoryTest {

	private static final HashMap<ParameterMapKey, StateParameter> PARAMETERS = StateParameterFactory.getStateParameterList();

	/**
	 * Each int is cut to a byte, and the parameter is looked up under subtype default.
	 */
	private static Object decode(String name, int... data) throws Exception {
		byte[] physical = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			physical[i] = (byte) data[i];
		}
		return PARAMETERS.get(new ParameterMapKey(name, "default")).getTypeConverter().convertPhysicalToLogical(physical);
	}

	@Test
	public void everyIdentifierHasAStateParameter() throws Exception {
		for (Field field : StateParameterIdentifier.class.getFields()) {
			String name = (String) field.get(null);
			// Each public field is read as a static String; DURATION_ names are looked up under
			// set_point, all others under default.
			String subtype = name.startsWith("DURATION_") ? "set_point" : "default";
			assertNotNull(name, PARAMETERS.get(new ParameterMapKey(name, subtype)));
		}
	}

	@Test
	public void decodesStatusDataAsTheApplicationHandlerCutsIt() throws Exception {
		// the whole error code goes to every error flag
		assertEquals(true, decode("ERROR_OVERLOAD", 0x02));
		assertEquals(false, decode("ERROR_OVERHEAT", 0x02));
		assertEquals(2, decode("ERROR_CODE", 0x02));
		// a level of 200 is fully on
		assertEquals(1.0, decode("LEVEL", 200));
		assertEquals(true, decode("STATE", 200));
		// 0x08FC is 2300 and must read as 230.0; 0x00C8 on the next line is 200, which must read
		// as 50.0.
		assertEquals(230.0, (Double) decode("VOLTAGE", 0x08, 0xFC), 1e-9);
		assertEquals(50.0, (Double) decode("FREQUENCY", 0x00, 0xC8), 1e-9);
		// 0xFF33 is -205 as a signed 16-bit value and must read as -20.5.
		assertEquals(-20.5, (Double) decode("ACTUAL_TEMPERATURE", 0xFF, 0x33), 1e-9);
		assertEquals("ADAPTION_DONE", decode("VALVE_STATE", 4));
	}
}
