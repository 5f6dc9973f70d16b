/*
 * Keeps a process-wide map from service name to every object registered under that name, plus a
 * list of trackers. A tracker added with addListener is first told about every service already
 * present, and each later registerService call notifies every tracker. As a result, a tracker
 * learns of all services whether they were registered before or after it was added.
 */
package de.eq3.eshlight.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ServiceRegistry {

	private HashMap<String, List<Object>> services;
	private List<ServiceTracker> trackers;

	private static class SingletonHolder {
		private static final ServiceRegistry instance = new ServiceRegistry();
	}

	private ServiceRegistry() {
		services = new HashMap<>();
		trackers = new ArrayList<>();
	}

	public static ServiceRegistry getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Duplicates are kept. Registering the same object twice under one name stores it twice and
	 * notifies the trackers twice; properties are not stored.
	 */
	public void registerService(String name, Object thingHandler, Properties properties) {
		if(services.containsKey(name)){
			List<Object> list = services.get(name);
			list.add(thingHandler);
		}else{
			ArrayList<Object> list = new ArrayList<>();
			list.add(thingHandler);
			services.put(name, list);
		}
		
		for(ServiceTracker serviceTracker: trackers ){
			serviceTracker.addingService(thingHandler);
		}
	}

	public void addListener(ServiceTracker tracker) {
		trackers.add(tracker);
		for(List<Object> list : services.values()){
			for(Object service : list){
				tracker.addingService(service);
			}
		}
	}

}
