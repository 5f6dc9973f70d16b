/*
 * Runs TestBridgeDiscovery.runTest on a daemon thread against a LightifyGateway. The test reads
 * the job's private field inbox and that inbox's thingRegistry by reflection, polling every 50 ms
 * until the first registered thing is ONLINE, and then checks its UID and handler class. Renaming
 * either private field breaks the lookup. The daemon flag keeps the job's thread from holding the
 * JVM open once the test ends.
 */
package de.eq3.ccu.eshbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.eshlight.runtime.AbstractInBox;

import java.lang.reflect.Field;
import java.util.Collection;

import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.m7n.lightify.Connection;
import standin.lightify.LightifyGateway;

public class TestBridgeDiscoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 30000)
    public void findsTheGatewayAndApprovesTheBridgeWhoseHandlerGoesOnline() throws Exception {
        LightifyGateway gateway = new LightifyGateway(0);
        Connection.gatewayPort = gateway.getPort();
        System.setProperty("Lightify.Discovery.Hosts", "127.0.0.1");
        // Points the smarthome user data directory at this test's temporary folder.
        System.setProperty("smarthome.userdata", folder.getRoot().getPath());
        TestBridgeDiscovery job = new TestBridgeDiscovery();
        Thread run = new Thread(job::runTest);
        run.setDaemon(true);
        run.start();
        try {
            Thing bridge = bridge(job);
            // bridge is null while the inbox or registry is still empty; the 30 s timeout bounds
            // this loop.
            while (bridge == null || bridge.getStatus() != ThingStatus.ONLINE) {
                Thread.sleep(50);
                bridge = bridge(job);
            }
            assertEquals("lightify:bridge:OL-BRG-0001", bridge.getUID().getAsString());
            assertTrue(bridge.getHandler() instanceof LightifyBridgeHandler);
        } finally {
            // The gateway is closed even when an assertion fails.
            gateway.close();
        }
    }

    /** the thing the job's inbox put into the job's thing registry */
    private static Thing bridge(TestBridgeDiscovery job) throws Exception {
        Field inbox = TestBridgeDiscovery.class.getDeclaredField("inbox");
        inbox.setAccessible(true);
        Field registry = AbstractInBox.class.getDeclaredField("thingRegistry");
        registry.setAccessible(true);
        Object box = inbox.get(job);
        // The inbox may not be assigned yet while the job is starting, so a null inbox counts as
        // no thing.
        Collection<Thing> things = box == null ? null : ((ThingRegistry) registry.get(box)).getAll();
        // Takes the first thing the registry returns, and the assertions then expect it to be the
        // bridge.
        return things == null || things.isEmpty() ? null : things.iterator().next();
    }
}
