/*
 * Singleton that connects a small ESH runtime to the CCU virtual device layer. initialize
 * registers a listener with the device holder and the rega handler, activates the Lightify and Hue
 * handler factories and adds them as bindings, then starts the runtime with an event publisher.
 * After that it creates one CCU device per known thing and posts that thing's status. The
 * remaining methods (scans, gateway lookup, thing counts, commands, deletion) all go through the
 * runtime field, which stays null until initialize has run, so initialize must be called first.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.internal.LightifyHandlerFactory;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyGatewayDiscovery;
import de.eq3.eshlight.runtime.ESHLightRuntime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.internal.HueThingHandlerFactory;
import org.eclipse.smarthome.binding.hue.internal.discovery.HueBridgeNupnpDiscovery;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.events.ThingEvent;
import org.eclipse.smarthome.core.types.Command;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;

public class HmESHBridge {

	private Logger logger = LoggerFactory.getLogger(HmESHBridge.class);

	/**
	 * Stays null until initialize assigns it; every other public method dereferences it.
	 */
	private ESHLightRuntime runtime = null;
	private VirtualDeviceHolder virtualDeviceHolder = null;
	
	
	/**
	 * Private, so the only instance is the one built by SingletonHolder.
	 */
	private HmESHBridge() {
	}
	
	/**
	 * Holder idiom: the JVM loads this nested class on the first getInstance call, so the instance
	 * is built lazily and exactly once without explicit locking.
	 */
	private static class SingletonHolder { 
	    private static final HmESHBridge instance = new HmESHBridge();
	}

	public static HmESHBridge getInstance() {
	    return SingletonHolder.instance;
	}

	public void initialize(ComponentContext componentContext, VirtualDeviceHolder virtualDeviceHolder, VirtualDeviceHandlerRega virtualDeviceHandlerRega) {

	    // Von hier ca. können die Bindings registriert und initialisiert werden.
	    
	    runtime = ESHLightRuntime.getInstance();

	    this.virtualDeviceHolder = virtualDeviceHolder;
	    
		// One listener object gets both holder events and rega virtual-device events, and it holds
		// a reference back to this bridge.
		ThingDeviceListener thingDeviceListener = new ThingDeviceListener(this);
		virtualDeviceHolder.addEventListener(thingDeviceListener);
		
		virtualDeviceHandlerRega.addVirtualDeviceListener(thingDeviceListener);
		
		// The runtime receives this publisher in runtime.initialize, and the loop below also uses
		// it to post an initial status event for each thing.
		ThingEventPublisher thingEventPublisher = new ThingEventPublisher(runtime);
		
		LightifyHandlerFactory lightifyHandlerFactory = new LightifyHandlerFactory();
        // Each factory is activated with the OSGi component context before the runtime receives it
        // as a binding.
        lightifyHandlerFactory.activate(componentContext);
        runtime.addBinding("lightify", lightifyHandlerFactory, new LightifyGatewayDiscovery());

        HueThingHandlerFactory hueThingHandlerFactory = new HueThingHandlerFactory();
        hueThingHandlerFactory.activate(componentContext);
        runtime.addBinding("hue", hueThingHandlerFactory, new HueBridgeNupnpDiscovery());

        // Runs only after both bindings are added; the things read below come from this
        // initialized runtime.
        runtime.initialize(thingEventPublisher);
		
        //***************************
        // Wir erzeugen jetzt alle vorhanden Things als CCU Devices
        ThingDeviceService.getInstance().init(virtualDeviceHolder, virtualDeviceHandlerRega);

        // ThingDeviceService was given the holder and rega handler just above, so createDevice can
        // register the CCU devices it builds.
        Collection<Thing> things1 = runtime.getThings();
	    
	    for (Thing thing : things1) {
	        ThingDeviceService.getInstance().createDevice(thing);
	        // A STATUS_INFO_CHANGED event carrying the current status string lets listeners see
	        // each thing's state as soon as its CCU device exists.
	        thingEventPublisher.post(new ThingEvent(ThingEvent.STATUS_INFO_CHANGED, thing.getUID(), thing.getStatusInfo().toString()));
        }
	}

	public void scanGateway(String bindingId) {
	    logger.debug("Start scanGateway: {}", bindingId);
	    // The flag is set before the thread starts, so isScanning is already true when this method
	    // returns; this class never clears it.
	    runtime.setScanning(new Boolean(true));
	
	    Runnable scanner = new Runnable() {
	        public void run() {
	            runtime.scan(bindingId);
	        }
	    };

	    // The scan runs on a new thread so the caller returns at once, unlike scanDevices, which
	    // scans on the caller's thread.
	    new Thread(scanner).start();
	}
	
	public boolean isScanning() {
	    return runtime.isScanning();
	}
	
	public void scanDevices(String bindingId) {
	    logger.debug("Scan Devices");
	    runtime.scan(bindingId);
	}

	/**
	 * Returns the address of the last bridge listed for "hue" (config "ipAddress") or "lightify"
	 * (host part of property "uRL"), and null for any other binding id or when there are no
	 * bridges.
	 */
	public String getGatewayIP(String bindingId) {
	    String bridgeIP = null;
	    List<Thing> bridges = null;
	    
	    if ( bindingId.equals("hue") ) {
	        bridges = runtime.getBridges("hue");
            if ( bridges != null ) {
                // Each iteration overwrites bridgeIP, so with several bridges the last one wins.
                for (Thing thing : bridges) {
                    bridgeIP = (String)thing.getConfiguration().get("ipAddress");
                }
            }
	    } else if (bindingId.equals("lightify") ) {
            bridges = runtime.getBridges("lightify");
            if ( bridges != null ) {
                for (Thing thing : bridges) {
                    bridgeIP = (String)thing.getProperties().get("uRL");
                    try {
                        URL url = new URL(bridgeIP);
                        bridgeIP = url.getHost();
                    } catch (MalformedURLException e) {
                        // On a malformed URL, bridgeIP keeps the raw property string instead of a
                        // host.
                        e.printStackTrace();
                    }
                }
            }
	    }
	    
	    return bridgeIP;
	}
	
	public int getLightifyThingCount() {
	    List<Thing> things = runtime.getThings("lightify");
	    return things.size();
	}
	
	public int getHueThingCount() {
        List<Thing> things = runtime.getThings("hue");
        return things.size();
    }

	public void sendCommand(ChannelUID channelUID, Command command) {
	    runtime.sendCommand(channelUID, command);
	}

    public VirtualDevice getDevice(String name) {
        return ThingDeviceService.getInstance().getDevice(name);
    }

    public List<Thing> getDevices(String bindingName) {
        return runtime.getThings(bindingName);
    }

    
    public boolean isDeviceAvailable(String name) {
        boolean ret = false;
        // Availability means only that ThingDeviceService has a device under this name.
        if(getDevice(name) != null) {
            ret = true;
        }
        return ret;
    }

    public void deleteThing(VirtualDevice virtualDevice) {
        // The argument must be a ThingDevice; any other VirtualDevice makes the cast throw
        // ClassCastException.
        logger.debug("delete thing {}", ((ThingDevice)virtualDevice).getThing());
        runtime.deleteThing(((ThingDevice)virtualDevice).getThing());
        
    }

    /**
     * Checks that the gateway host can be reached before searching, and only then starts
     * findGateway on a background thread with properties holding the "uRL" and a fixed serial
     * number; any failure is logged and no search starts.
     */
    public void addLightifyGateway(String bindingId, String url) {
        final Map<String, Object> properties = new HashMap<>(2);
        properties.put("uRL", "http://" + url + ":80");
        properties.put("serialNumber", "OL-BRG-0001");

        try {

            // The URL is parsed again so its host part can be resolved; bad input for url ends in
            // the MalformedURLException branch.
            URL checkURL = new URL((String)properties.get("uRL"));

            // An unresolvable name throws UnknownHostException, and a failed connection throws
            // IOException. The connection is closed right away because it serves only as a
            // reachability probe.
            Connection connection = new Connection(InetAddress.getByName(checkURL.getHost()));
            connection.close();

            Runnable scanner = new Runnable() {
                public void run() {
                    // The properties map is final so the anonymous Runnable can capture it.
                    runtime.findGateway(bindingId, LightifyBindingConstants.THING_TYPE_BRIDGE, "OL-BRG-0001", properties );
                }
            };

            new Thread(scanner).start();


        } catch (MalformedURLException e) {
            logger.error("MalformedURLException: {} ", properties.get("uRL"));
        } catch (UnknownHostException e) {
            logger.error("UnknownHostException: {} ", properties.get("uRL"));
        } catch (IOException e) {
            // This catch must come last because MalformedURLException and UnknownHostException are
            // subclasses of IOException, and Java rejects a superclass catch placed before its
            // subclasses.
            logger.error("IOException: {} ", properties.get("uRL"));
        }

    }
}
