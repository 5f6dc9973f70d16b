/*
 * Runs Eclipse SmartHome registries as one process-wide runtime and offers scan, query and command
 * calls on top of them. Bindings must be added with addBinding before initialize, because
 * initialize passes the collected handler factories to the inbox and the thing manager only once.
 * initialize builds the type and config registries from the hard-coded providers, a thing registry
 * backed by MapDB storage, the thing manager and the auto-approving inbox. It then attaches the
 * inbox as the discovery listener. A scan sets a class-wide flag, and after a scan finishes or
 * fails, a NewThingChecker thread clears that flag once the thing count stops changing.
 */
package de.eq3.eshlight.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.ConfigDescriptionProvider;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.config.discovery.ScanListener;
import org.eclipse.smarthome.config.discovery.internal.DiscoveryServiceRegistryImpl;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.internal.Activator;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.type.ChannelTypeRegistry;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.storage.mapdb.internal.MapDbStorageService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESHLightRuntime implements ScanListener, ServiceTrackerCustomizer {

	private Logger logger = LoggerFactory.getLogger(ESHLightRuntime.class);
	/**
	 * Created in initialize, so scan and addingService depend on initialize having set it.
	 */
	private DiscoveryServiceRegistryImpl discoveryServiceRegistry;
	private ThingTypeRegistry thingTypeRegistry;
	
	/**
	 * Null until initialize runs. getThings, getBridges and getThings(String) check for that,
	 * while getThing, deleteThing and sendCommand need initialize to have run.
	 */
	ThingRegistryImpl thingRegistry;
	private ThingManager manager;
	private AbstractInBox inbox;
	private MapDbStorageService mapDbStorageService;
	private ManagedThingProvider managedThingProvider;
	
	private List<String> bindingIds = new ArrayList<>();
	private List<BaseThingHandlerFactory> handlerFactories = new ArrayList<>();
	private List<DiscoveryService> discoveryServices = new ArrayList<>();
	/**
	 * Static, and read and written only under the ESHLightRuntime class lock, so scan, isScanning,
	 * setScanning and checker threads all see the same value.
	 */
	private static Boolean scanning = new Boolean(false);



	/**
	 * The holder class is loaded on the first getInstance call, so the JVM creates the single
	 * instance lazily and exactly once.
	 */
	private static class SingletonHolder {
		private static final ESHLightRuntime instance = new ESHLightRuntime();
	}

	private ESHLightRuntime() {
	}

	public static ESHLightRuntime getInstance() {
		return SingletonHolder.instance;
	}

	public void initialize(EventPublisher thingEventPublisher) {
		/*
		 * simple ConfigDescriptionRegistry
		 */
		ConfigDescriptionRegistry configDescriptionRegistry = new ConfigDescriptionRegistry();
		ConfigDescriptionProvider simpleXMLConfigurationDescriptionProvider = new SimpleXMLConfigurationDescriptionProvider();
		configDescriptionRegistry.addConfigDescriptionProvider(simpleXMLConfigurationDescriptionProvider);

		// make sure the ChannelTypes are defined
		ChannelTypeRegistry channelTypeRegistry = new ChannelTypeRegistry();
		SimpleXMLChannelTypeProvider channelTypeProvider = new SimpleXMLChannelTypeProvider();
		// The name argument is not used by this provider; it always creates its fixed set of eight
		// lightify and hue channel types.
		channelTypeProvider.readChannelTypeDescriptions("lightify");
		channelTypeRegistry.addChannelTypeProvider(channelTypeProvider);

		// make sure the ThingTypes are defined for all things
		SimpleXMLThingTypeProvider thingTypeProvider = new SimpleXMLThingTypeProvider();
		thingTypeProvider.readThingTypeDescriptions("lightify");
		thingTypeRegistry = new ThingTypeRegistry();
		thingTypeRegistry.addThingTypeProvider(thingTypeProvider);
		// Published under the ThingTypeRegistry class name so other components can look it up.
		org.osgi.framework.ServiceRegistry.getInstance().registerService(ThingTypeRegistry.class.getName(),
				thingTypeRegistry, null);
		
		/*
		 * registry for things used by the thing manager
		 */
		for (BaseThingHandlerFactory factory : handlerFactories) {

		}
		thingRegistry = new ThingRegistryImpl();
		org.osgi.framework.ServiceRegistry.getInstance().registerService(ThingRegistry.class.getName(),
				thingRegistry, null);
		
		
		
		
		// managed things
		managedThingProvider = new ManagedThingProvider();
		
		// ThingManager
		manager = new ThingManager(thingTypeRegistry, configDescriptionRegistry);
		// The manager receives the event publisher, the thing registry and the managed provider
		// before any handler factory is added to it.
		manager.setEventPublisher(thingEventPublisher);
		manager.setThingRegistry(thingRegistry);
		manager.setManagedThingProvider(managedThingProvider);
		
		// The inbox shares the type, thing and config registries with the manager.
		inbox = new AllwaysApproveInBox(thingTypeRegistry, thingRegistry, configDescriptionRegistry);
		
		// add the discover handler factories
		for (BaseThingHandlerFactory handlerFactory : handlerFactories) {
			// Each factory goes to both the inbox and the manager. Factories added through
			// addBinding after initialize reach neither.
			inbox.addThingHandlerFactory(handlerFactory);
			manager.addThingHandlerFactory(handlerFactory);
		}
		

		// Hands the registries to the core thing Activator through its static bind methods.
		Activator.bindThingTypeRegistry(thingTypeRegistry);
		Activator.bindChannelTypeRegistry(channelTypeRegistry);
		Activator.bindConfigDescriptionRegistry(configDescriptionRegistry);
		mapDbStorageService = new MapDbStorageService();
		mapDbStorageService.activate();
		// The storage service is activated and set on the managed provider before the registry
		// takes that provider, as both its managed provider and a regular provider.
		managedThingProvider.setStorageService(mapDbStorageService);
		thingRegistry.setManagedProvider(managedThingProvider);
		thingRegistry.addProvider(managedThingProvider);
		// The inbox listens to registry changes as well as to discovery.
		thingRegistry.addRegistryChangeListener(inbox);
		thingRegistry.setEventPublisher(thingEventPublisher);
		
		this.discoveryServiceRegistry = new DiscoveryServiceRegistryImpl();
		// add the Inbox as DiscoveryListener.
		discoveryServiceRegistry.addDiscoveryListener(inbox);
		
		// Added only after discoveryServiceRegistry exists, because addingService forwards
		// discovery services into it.
		org.osgi.framework.ServiceRegistry.getInstance().addListener(this);
		// Added last, after the registry has its providers, listener and publisher.
		thingRegistry.addThingTracker(manager);
	
	}

	/**
	 * Each call appends one entry to each of the three lists, which keeps them index-aligned. The
	 * discovery service is also published under the DiscoveryService class name.
	 */
	public void addBinding(String bindingId, BaseThingHandlerFactory handlerFactory, DiscoveryService discoveryService) {
		bindingIds.add(bindingId);
		handlerFactories.add(handlerFactory);
		discoveryServices.add(discoveryService);
		org.osgi.framework.ServiceRegistry.getInstance().registerService(DiscoveryService.class.getName(),
				discoveryService, null);
	}


	
	
	/**
	 * The flag is set before the scan starts. Passing this as ScanListener means onFinished or
	 * onErrorOccurred later starts the checker that clears the flag.
	 */
	public void scan(String bindingId) {
		synchronized (ESHLightRuntime.class) {
			scanning = new Boolean(true);	
		}
		discoveryServiceRegistry.startScan(bindingId, this);
	}


	public Collection<Thing> getThings() {
		if(thingRegistry != null){
			return thingRegistry.getAll();	
		}
		// Null comes back only before initialize has built the registry.
		return null;
	}

	@Override
	public void onFinished() {
		logger.debug("TestBridgeDiscovery: onFinished");
		// The flag is not cleared here. The checker clears it after one 5-second poll shows an
		// unchanged thing count.
		new Thread(new NewThingChecker(this)).start();

		
		
	}


	@Override
	public void onErrorOccurred(Exception exception) {
		// Errors take the same route as a finished scan, so the flag is still cleared by the
		// checker.
		new Thread(new NewThingChecker(this)).start();
	}

	@Override
	public void addingService(Object service) {
		// Only DiscoveryService instances are passed on to the discovery registry; any other
		// service object is ignored.
		if (service instanceof DiscoveryService) {
			discoveryServiceRegistry.addDiscoveryService((DiscoveryService) service);
		}
		
	}

	@Override
	public void removedService(Object service) {
		if (service instanceof DiscoveryService) {
			discoveryServiceRegistry.removeDiscoveryService((DiscoveryService) service);
		}
	}

	/**
	 * Here a bridge is any thing with no bridge UID. For example, with bindingId lightify a
	 * gateway thing with no bridge matches, but lamps that carry a bridge UID do not. The result
	 * is empty before initialize.
	 */
	public List<Thing> getBridges(String bindingId) {
		List<Thing> bridges = new ArrayList<Thing>();
		if(thingRegistry != null){
			Collection<Thing> things = thingRegistry.getAll();
			for(Thing thing: things){
				// we are looking for bridges
				if(thing.getBridgeUID() == null){
					if(thing.getUID().getBindingId().equals(bindingId)){
						bridges.add(thing);
					}
				}
			}
		}
		return bridges;
	}

	public void sendCommand(ChannelUID channelUID,Command command) {
		manager.sendCommand(channelUID, command);
	}

	public Thing getThing(String thingUID) {
		// The string form is parsed into a ThingUID before the lookup.
		return thingRegistry.get(new ThingUID(thingUID));
	}

	public List<Thing> getThings(String bindingId) {
		List<Thing> things = new ArrayList<Thing>();
		if(thingRegistry != null){
			Collection<Thing> thList = thingRegistry.getAll();
			for(Thing thing: thList){
				if(thing.getUID().getBindingId().equals(bindingId)){
					things.add(thing);
				}
			}
		}
		return things;
	}

	public void deleteThing(Thing thing) {
		thingRegistry.remove(thing.getUID());
		
	}

	public boolean isScanning() {
		boolean ret = false;
		// Reading under the class lock makes a value set by another thread visible; the Boolean is
		// unboxed into ret.
		synchronized (ESHLightRuntime.class) {
			ret = scanning;
		}
		return ret;
	}

	public void setScanning(Boolean scanning) {
		synchronized (ESHLightRuntime.class) {
			ESHLightRuntime.scanning = scanning;	
		}
	}

	/*
	 * adds a gateway directly to the inbox as a discovery result built from the given type, name and properties
	 */
	public void findGateway(String bindingId, ThingTypeUID thingTypeUID, String name, Map<String, Object> properties) {
		// The checker's baseline count is taken before the gateway result is added. If adding it
		// creates a thing, the first poll sees a higher count and keeps polling.
		setScanning(new Boolean(true));
		new Thread(new NewThingChecker(this)).start();
		// The UID combines the type UID with name as its id, so type hue:bridge with name gw1
		// gives hue:bridge:gw1. The name also serves as the label.
		DiscoveryResult build = DiscoveryResultBuilder.create(new ThingUID(thingTypeUID, name)).withLabel(name).withProperties(properties).build();
		inbox.add(build);
	}

}
