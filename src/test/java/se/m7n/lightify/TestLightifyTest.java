/*
 * Runs TestLightify.main on its own thread against a local LightifyGateway created with port 0,
 * pointing the client at it through Connection.gatewayPort and the Lightify.Gateway property, and
 * captures what main prints to standard output.
 */
package se.m7n.lightify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.lightify.LightifyGateway;

public class TestLightifyTest {

    @Test(timeout = 30000)
    public void listsLightsAndGroupsAndSwitchesGroupAllOnAndOff() throws Exception {
        LightifyGateway gateway = new LightifyGateway(0);
        Connection.gatewayPort = gateway.getPort();
        System.setProperty("Lightify.Gateway", "127.0.0.1");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Thread run = new Thread(() -> TestLightify.main(new String[0]));
            run.start();
            // Spins until main has switched Plug 01 on; the 30 second timeout fails the test if
            // that never happens.
            while (!gateway.lamp("Plug 01").on) {
                Thread.sleep(50);
            }
            assertTrue(gateway.lamp("Wohnzimmer").on);
            run.join();
        } finally {
            // Standard output is restored and the gateway closed even when the wait or the join
            // fails.
            System.setOut(stdout);
            gateway.close();
        }
        // Once main has returned, both lamps must be off again, so main switched them on and then
        // back off.
        assertFalse(gateway.lamp("Plug 01").on);
        assertFalse(gateway.lamp("Wohnzimmer").on);
        String nl = System.lineSeparator();
        String out = printed.toString();
        assertTrue(out, out.contains("Light count: 4" + nl) && out.contains("84182600000A1B04" + nl + "Plug 01" + nl));
        assertTrue(out, out.contains("Group count: 2" + nl) && out.contains("All" + nl + "1" + nl));
    }
}
