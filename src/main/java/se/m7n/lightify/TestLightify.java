/*
 * Command-line check against a lighting gateway whose host comes from the "Lightify.Gateway"
 * system property, falling back to 127.0.0.1. It opens a connection, asks for light status and
 * prints each light's address and name, then asks for the group list and prints each group name
 * and index. Finally it switches the group named "All" on and off. Network and interruption
 * failures end the run with a printed stack trace.
 */
package se.m7n.lightify;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class TestLightify {
    public static void main(String[] args) {
        TestLightify testLightify = new TestLightify();
        testLightify.start();
    }

    private void start() {


        try {
            // Setting -DLightify.Gateway=<host> selects the gateway; with no property set, the
            // local address is used.
            Connection connection = new Connection(InetAddress.getByName(System.getProperty("Lightify.Gateway", "127.0.0.1")));
            connection.updateAllLightStatus();

            HashMap<Light.Address, Light> lights = connection.lights();
            System.out.println("Light count: " + lights.size());

            for (Map.Entry<Light.Address, Light> entry : lights.entrySet())
            {
                Light.Address address = entry.getKey();
                Light light = entry.getValue();
                System.out.println(address);
                System.out.println(light.name());
            }

            // The group list is requested before groups() is read, in the same order the light
            // status was requested before lights().
            connection.updateGroupList();
            HashMap<String, Group> groups = connection.groups();

            System.out.println("Group count: " + groups.size());
            for (Map.Entry<String, Group> entry : groups.entrySet())
            {
                String name = entry.getKey();
                Group group = entry.getValue();
                System.out.println(name);
                System.out.println(group.idx());
            }

            // Runs only after both listings have printed; any exception it throws lands in the
            // same catch blocks.
            testGroup(connection);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it must be caught first to get
            // its own handler.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void testRGBW(Connection connection) throws IOException, InterruptedException {
        Light light = connection.lightByName("Wohnzimmer");
        light.setOnOff(true);

        // A (byte)255 cast holds -1 as a signed byte; the second call changes only the fourth
        // channel, from 0 to 255, five seconds later.
        light.setRgbw((byte)255,(byte)0,(byte)0,(byte)0, (short) 0);
        Thread.sleep(5000);
        light.setRgbw((byte)255,(byte)0,(byte)0,(byte)255,(short)0);
    }

    private void testGroup(Connection connection) throws IOException, InterruptedException {
        Group group = connection.groups().get("All");
        // A gateway without an "All" group ends the test with a message rather than a
        // NullPointerException.
        if (group == null) {
            System.out.println("No group All");
            return;
        }
        group.setOnOff(true);
        Thread.sleep(5000);
        group.setOnOff(false);
    }

    private void resetLamp(Connection connection) throws IOException, InterruptedException {

        Light light = connection.lightByName("Plug 01");
        light.setOnOff(false);
        Thread.sleep(10000);
        // After a ten-second off period, five on/off cycles of five seconds each take fifty
        // seconds more, about a minute in all, and the plug is left on.
        for(int i=0; i < 5; i++) {
            light.setOnOff(true);
            Thread.sleep(5000);
            light.setOnOff(false);
            Thread.sleep(5000);
        }

        light.setOnOff(true);
    }

}
