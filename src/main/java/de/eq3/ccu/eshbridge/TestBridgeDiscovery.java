/*
 * Standalone harness that builds the ESH registries by hand for the "lightify" binding, routes
 * discovery results into a TemporaryInBox and starts a lightify scan with itself as ScanListener.
 * The main thread then sleeps 100 seconds so the asynchronous scan can report back. When the scan
 * finishes, onFinished approves every discovered result of the bridge thing type, turning it into
 * a Thing with a handler, and pauses 5 seconds per bridge. The inbox field is created in runTest
 * and read in onFinished, so the callbacks depend on runTest having run first.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.internal.LightifyHandlerFactory;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyGatewayDiscovery;
import de.eq3.eshlight.runtime.SimpleXMLChannelTypeProvider;
import de.eq3.eshlight.runtime.SimpleXMLConfigurationDescriptionProvider;
import de.eq3.eshlight.runtime.SimpleXMLThingTypeProvider;
import de.eq3.eshlight.runtime.TemporaryInBox;
import de.eq3.eshlight.runtime.ThingManager;

import java.util.List;

import org.eclipse.smarthome.config.core.ConfigDescriptionProvider;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.ScanListener;
import org.eclipse.smarthome.config.discovery.internal.DiscoveryServiceRegistryImpl;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.internal.Activator;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.type.ChannelTypeRegistry;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.eclipse.smarthome.storage.mapdb.internal.MapDbStorageService;

public class TestBridgeDiscovery implements ScanListener {

    /**
     * Assigned in runTest before the scan starts, then read by onFinished on the scan's callback.
     */
    private TemporaryInBox inbox;
    
    
    public void runTest() {
        //*************************
        // step 1 load channel type description
        ChannelTypeRegistry channelTypeRegistry = new ChannelTypeRegistry();
        SimpleXMLChannelTypeProvider channelTypeProvider = new SimpleXMLChannelTypeProvider();
        // Descriptions for the binding are loaded before the provider joins the registry, so the
        // registry sees them from the start.
        channelTypeProvider.readChannelTypeDescriptions("lightify");
        channelTypeRegistry.addChannelTypeProvider(channelTypeProvider);

        //*************************
        // step 2 load configuration description
        ConfigDescriptionRegistry configDescriptionRegistry = new ConfigDescriptionRegistry();
        ConfigDescriptionProvider simpleXMLConfigurationDescriptionProvider = new SimpleXMLConfigurationDescriptionProvider();
        configDescriptionRegistry.addConfigDescriptionProvider(simpleXMLConfigurationDescriptionProvider);
        
        //*************************
        // step 3 load thing type description
        SimpleXMLThingTypeProvider thingTypeProvider = new SimpleXMLThingTypeProvider();
        thingTypeProvider.readThingTypeDescriptions("lightify");
        ThingTypeRegistry thingTypeRegistry = new ThingTypeRegistry();
        thingTypeRegistry.addThingTypeProvider(thingTypeProvider);

        //*************************
        // step 4 create thing registry
        ThingRegistryImpl thingRegistry = new ThingRegistryImpl();
        
        ManagedThingProvider managedThingProvider = new ManagedThingProvider();
        MapDbStorageService mapDbStorageService = new MapDbStorageService();
        // The storage service is activated before the managed provider is given it to persist
        // things.
        mapDbStorageService.activate();
        managedThingProvider.setStorageService(mapDbStorageService);
        // The same provider is set as the managed provider and added as a regular provider, so
        // things it stores appear in the registry.
        thingRegistry.setManagedProvider(managedThingProvider);
        thingRegistry.addProvider(managedThingProvider);
        
        ThingManager manager = new ThingManager(thingTypeRegistry, configDescriptionRegistry);
        // As a tracker, the manager is told about things the registry holds, including bridges
        // approved later in onFinished.
        thingRegistry.addThingTracker(manager);

        // The inbox needs the type, thing and config registries to turn discovery results into
        // things on approval.
        inbox = new TemporaryInBox(thingTypeRegistry, thingRegistry, configDescriptionRegistry);
        
        //*************************
        // regster thing/handler factories
        BaseThingHandlerFactory handlerFactory = new LightifyHandlerFactory();
        
        inbox.addThingHandlerFactory(handlerFactory);
        // The same factory instance is registered with both the inbox and the manager.
        manager.addThingHandlerFactory(handlerFactory);

        // Static binds hand the type registries to core thing code that reads them through
        // Activator.
        Activator.bindThingTypeRegistry(thingTypeRegistry);
        Activator.bindChannelTypeRegistry(channelTypeRegistry);
        
        
        DiscoveryServiceRegistryImpl discoveryServiceRegistry = new DiscoveryServiceRegistryImpl();
        
        // The inbox listens before the service is added and before the scan starts, so no result
        // arrives unheard.
        discoveryServiceRegistry.addDiscoveryListener(inbox);
        discoveryServiceRegistry.addDiscoveryService(new LightifyGatewayDiscovery());

        // Passing this as the ScanListener routes completion to onFinished and failures to
        // onErrorOccurred.
        discoveryServiceRegistry.startScan("lightify", this);

        try {
            // 100000 ms (100 s) keeps runTest from returning while the scan and onFinished run;
            // main prints its finish line after that.
            Thread.sleep(100000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
    }
    
    
    public static void main(String[] args) {

        System.out.println("Start TestBridgeDiscovery");
        
        TestBridgeDiscovery testBridgeDiscovery = new TestBridgeDiscovery();
        
        testBridgeDiscovery.runTest();
        
        System.out.println("Finished TestBridgeDiscovery");
    }

    
    @Override
    public void onFinished() {
        System.out.println("TestBridgeDiscovery: onFinished");
    
        //****************
        // Wir testen die Bridges
        List<DiscoveryResult> all = inbox.getAll();
        // Guards against a null or empty inbox before iterating.
        if ( all != null && all.size() > 0) {
            for (DiscoveryResult discoveryResult : all) {
                // Wir behandeln hier erstmal nur die Bridge
                if ( discoveryResult.getThingTypeUID().equals(LightifyBindingConstants.THING_TYPE_BRIDGE) ) {
                    // Approval with a null second argument creates the bridge Thing in the
                    // registry; its handler is then read from it.
                    Thing bridge = inbox.approve(discoveryResult.getThingUID(), null);
                    // Bridge ist jetzt aktiv
                    LightifyBridgeHandler handler = (LightifyBridgeHandler)bridge.getHandler();
                    try {
                        // Pauses 5 s after each approved bridge before the next result is handled.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
        }
    }

    @Override
    public void onErrorOccurred(Exception exception) {
        // Scan errors are only printed; nothing is retried.
        System.out.println("TestBridgeDiscovery: onErrorOccurred");
    }

}
