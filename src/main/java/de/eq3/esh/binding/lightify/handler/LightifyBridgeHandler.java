/*
 * Keeps one connection to a lightify gateway for a bridge thing and passes light and group
 * commands from light handlers to it. initialize opens the connection from the host of the URL
 * property and, if that works, loads lights and groups, records each new one by name and tells
 * every registered LightStatusListener that it was added. registerLightListener replays the
 * recorded lights and groups to each listener it adds. The set methods connect when the connection
 * is null, look the target up by address or parsed group index, and on an IOException open a fresh
 * connection and retry the call once.
 */
package de.eq3.esh.binding.lightify.handler;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.OnOffType;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseBridgeHandler;
import org.eclipse.smarthome.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Group;
import se.m7n.lightify.Light;
import se.m7n.lightify.Luminary;

/**
 * The {@link LightifyBridgeHandler} holds the connection to a lightify gateway
 * and forwards light and group commands to it.
 */
public class LightifyBridgeHandler extends BaseBridgeHandler{

	/**
	 * The light and group event strings share values, so which callback fires depends on which
	 * notify overload the argument type selects, not on the string.
	 */
	private static final String LIGHT_STATE_ADDED = "added";
	private static final String GROUP_STATE_ADDED = "added";
	private static final String LIGHT_STATE_CHANGED = "changed";
	private static final String GROUP_STATE_CHANGED = "changed";
	
	private Logger logger = LoggerFactory.getLogger(LightifyBridgeHandler.class);

	public static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = Collections
			.singleton(LightifyBindingConstants.THING_TYPE_BRIDGE);

	/**
	 * Null until a connection succeeds and again after a failed command; every set method
	 * reconnects when it finds null here.
	 */
	private Connection lightifyConnection;

    /** the list of {@link LightStatusListener}s */
    private List<LightStatusListener> lightStatusListeners = new CopyOnWriteArrayList<>();
	/**
	 * Lights and groups already announced, keyed by name; updateLights skips any name already
	 * present, so a second item with the same name is never announced.
	 */
	private Map<String, Light> lastLightStates = new HashMap<>();
	private Map<String, Group> lastGroupStates = new HashMap<>();

	public LightifyBridgeHandler(Bridge bridge) {
		super(bridge);
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
    	// Connects without loading lists, because updateLights loads lights and groups itself
    	// through getPairedLights and getGroups.
    	lightifyConnection = establishConnection(false);
    	if(lightifyConnection != null){
			updateLights();
    	}
    }

	private void updateLights() {
		HashMap<Light.Address, Light> pairedLights = getPairedLights();
		if (pairedLights != null) {
			for (Light light : pairedLights.values()) {
				if (lastLightStates.containsKey(light.name())) {
					// nothing to do each Light will tell if lastState and the
					// new one are different
					continue;
				}
				lastLightStates.put(light.name(), light);
				notifyLightStatusListeners(light, LIGHT_STATE_ADDED);
			}
		}
		HashMap<String, Group> groups = getGroups();
		if (groups != null) {
			logger.debug("found {} groups", groups.size());
			for (Group group : groups.values()) {
				if (lastGroupStates.containsKey(group.name())) {
					// nothing to do each group will tell if lastState and the
					// new one are different
					continue;
				}
				lastGroupStates.put(group.name(), group);
				notifyLightStatusListeners(group ,GROUP_STATE_ADDED);
			}
		} else {
			logger.debug("no groups found");
		}
	}

	
    /**
     * Each listener is called inside its own try, so an exception from one listener, or the
     * IllegalArgumentException for an unknown type, is logged and the remaining listeners are
     * still called. The copy-on-write list is iterated as a snapshot, so a listener registered
     * during this loop is not called in this pass.
     */
    private void notifyLightStatusListeners(Light light, String type) {
        for (LightStatusListener lightStatusListener : lightStatusListeners) {
            try {
            	switch(type){
            	case LIGHT_STATE_ADDED:
            		lightStatusListener.onLightAdded(lightifyConnection, light);
            		break;
            	case LIGHT_STATE_CHANGED:
            		lightStatusListener.onLightStateChanged(lightifyConnection,light);
            		break;
            	default:
            		throw new IllegalArgumentException("Could not notify lightStatusListeners for unknown event type "+type);
            	}
            } catch (Exception e) {
                logger.error("An exception occurred while calling the BridgeHeartbeatListener", e);
            }
        }
    }

    private void notifyLightStatusListeners(Group group, String type) {
        for (LightStatusListener lightStatusListener : lightStatusListeners) {
            try {
            	switch(type){
            	case GROUP_STATE_ADDED:
            		lightStatusListener.onGroupAdded(lightifyConnection, group);
            		break;
            	// Group change events are accepted but call no listener; only added groups reach
            	// onGroupAdded.
            	case GROUP_STATE_CHANGED:
            		break;
            	default:
            		throw new IllegalArgumentException("Could not notify lightStatusListeners for unknown event type "+type);
            	}
            } catch (Exception e) {
                logger.error("An exception occurred while calling the BridgeHeartbeatListener", e);
            }
        }
    }
	
    /**
     * Refreshes light status on the gateway and returns the connection's light map, or null when
     * there is no connection, the map is empty or the refresh throws. An IOException also marks
     * the bridge OFFLINE but leaves the connection field as it was.
     */
    public HashMap<Light.Address, Light> getPairedLights() {
		HashMap<Light.Address, Light> ret = null;
		if(this.lightifyConnection != null){
			try {
				this.lightifyConnection.updateAllLightStatus();
				HashMap<Light.Address, Light> lights = this.lightifyConnection.lights();
				if (lights.size() != 0) {
					ret = lights;
				}
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(ThingStatus.OFFLINE);
			}
		}
		return ret;
	}
    
    /**
     * Works like getPairedLights for the group list: null stands for no connection, no groups or a
     * failed refresh.
     */
    public HashMap<String, Group> getGroups() {
		HashMap<String, Group> ret = null;
		if(this.lightifyConnection != null){
			try {
				this.lightifyConnection.updateGroupList();
				HashMap<String, Group> groups = this.lightifyConnection.groups();
				if (groups.size() != 0) {
					ret = groups;
				}
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(ThingStatus.OFFLINE);
			}
		}
		return ret;
	}

    public void registerLightListener(LightStatusListener lightStatusListener) {
        // add on a CopyOnWriteArrayList always returns true, so the replay below runs on every
        // call. The list also accepts duplicates, so a listener registered twice receives every
        // later event twice.
        boolean result = lightStatusListeners.add(lightStatusListener);
        if (result) {
        	// Replays what updateLights recorded, so a listener registered after initialize still
        	// learns of the existing lights and groups.
        	for (Light light : lastLightStates.values()) {
        		lightStatusListener.onLightAdded(lightifyConnection, light);
			}
        	for (Group group : lastGroupStates.values()) {
        		lightStatusListener.onGroupAdded(lightifyConnection, group);
			}
        }
    }

	/**
	 * Connects on demand with lights and groups loaded, so the address lookup below has data. The
	 * field is set to the retry's connection only after the retried call succeeds; if the retry
	 * fails too, the field stays null and the next command reconnects.
	 */
	public void setLampOnOff(String addr, OnOffType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			// The lookup runs outside the try, so only an IOException from the switch call itself
			// leads to the retry.
			Luminary light = lightifyConnection.lightByAddress(addr);
			try{
				if (command.equals(OnOffType.OFF)) {
					light.setOnOff(false);
				} else {
					light.setOnOff(true);
				}
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					// Reconnects with the lists reloaded so the lookup below searches the new
					// connection.
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						light = connection.lightByAddress(addr);
						if (command.equals(OnOffType.OFF)) {
							light.setOnOff(false);
						} else {
							light.setOnOff(true);
						}
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	/**
	 * Treats the id as a numeric group index; a non-numeric id makes parseInt throw
	 * NumberFormatException, which is not caught here and reaches the caller. Otherwise it follows
	 * the same connect, send, reconnect-and-retry-once flow as setLampOnOff.
	 */
	public void setGroupOnOff(String groupIdx, OnOffType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Luminary group = lightifyConnection.getGroupByIdx(Integer.parseInt(groupIdx));
			try{
				if (command.equals(OnOffType.OFF)) {
					group.setOnOff(false);
				} else {
					group.setOnOff(true);
				}
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						group = connection.getGroupByIdx(Integer.parseInt(groupIdx));
						if (command.equals(OnOffType.OFF)) {
							group.setOnOff(false);
						} else {
							group.setOnOff(true);
						}
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	public void setLampRGBW(String addr, HSBType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Light light = lightifyConnection.lightByAddress(addr);
			try{
				// Each HSB colour component is a percent from 0 to 100, scaled to 0..255 and
				// rounded by adding 0.5 before truncation. 100 gives 255.5, so 255, which the byte
				// cast stores as bit pattern 0xFF (-1 as signed); 50 gives 128.0, stored as 0x80.
				// The last argument is always 0.
				light.setRgb((byte) (command.getRed().doubleValue() * 2.55 + 0.5), (byte) (command.getGreen().doubleValue() * 2.55 + 0.5), (byte) (command.getBlue().doubleValue() * 2.55 + 0.5), (short) 0);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						light = connection.lightByAddress(addr);
						light.setRgb((byte) (command.getRed().doubleValue() * 2.55 + 0.5), (byte) (command.getGreen().doubleValue() * 2.55 + 0.5), (byte) (command.getBlue().doubleValue() * 2.55 + 0.5), (short) 0);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	public void setGroupRGBW(String groupIdx, HSBType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Luminary group = lightifyConnection.getGroupByIdx(Integer.parseInt(groupIdx));
			try{
				// Same percent-to-byte scaling as setLampRGBW, sent to the group found by its
				// index.
				group.setRgb((byte) (command.getRed().doubleValue() * 2.55 + 0.5), (byte) (command.getGreen().doubleValue() * 2.55 + 0.5), (byte) (command.getBlue().doubleValue() * 2.55 + 0.5), (short) 0);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						group = connection.getGroupByIdx(Integer.parseInt(groupIdx));
						group.setRgb((byte) (command.getRed().doubleValue() * 2.55 + 0.5), (byte) (command.getGreen().doubleValue() * 2.55 + 0.5), (byte) (command.getBlue().doubleValue() * 2.55 + 0.5), (short) 0);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	
	/**
	 * stepTime comes from the light handler's SOFTONOFF setting and is narrowed to short; the
	 * brightness is narrowed to a byte with byteValue, so 100 arrives as 100.
	 */
	public void setLampBrightness(String addr, DecimalType command, int stepTime) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Light light = this.lightifyConnection.lightByAddress(addr);
			try{
				light.setLuminance(command.byteValue(), (short)stepTime);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						light = connection.lightByAddress(addr);
						light.setLuminance(command.byteValue(), (short)stepTime);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	/**
	 * Group variant of setLampBrightness, addressed by the parsed group index.
	 */
	public void setGroupBrightness(String groupIdx, DecimalType command, int stepTime) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Luminary group = this.lightifyConnection.getGroupByIdx(Integer.parseInt(groupIdx));
			try{
				group.setLuminance(command.byteValue(), (short)stepTime);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						group = connection.getGroupByIdx(Integer.parseInt(groupIdx));
						group.setLuminance(command.byteValue(), (short)stepTime);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	/**
	 * The temperature is narrowed to a short and sent with a second argument of 0; a failure goes
	 * through the same reconnect and single retry.
	 */
	public void setLampTemperature(String addr, DecimalType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Light light = this.lightifyConnection.lightByAddress(addr);
			try{
				light.setTemperature(command.shortValue(), (short) 0);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						light = connection.lightByAddress(addr);
						light.setTemperature(command.shortValue(), (short) 0);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
	
	public void setGroupTemperature(String groupIdx, DecimalType command) {
		if (this.lightifyConnection == null) {
			this.lightifyConnection = establishConnection(true);
		}
		if (this.lightifyConnection != null) {
			Luminary group = this.lightifyConnection.getGroupByIdx(Integer.parseInt(groupIdx));
			try{
				group.setTemperature(command.shortValue(), (short) 0);
			}catch(IOException e){
				// if command fails try again 
				this.lightifyConnection = null;
				try{
					Connection connection = establishConnection(true);
					if (connection != null) {
						// re-lookup light as it might have a new instance
						group = connection.getGroupByIdx(Integer.parseInt(groupIdx));
						group.setTemperature(command.shortValue(), (short) 0);
						this.lightifyConnection = connection;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					updateStatus(ThingStatus.OFFLINE);
				}
			}
		}
	}
    
    /**
     * Builds a connection to the host of the URL property. With updateGroupAndLights true it also
     * loads light status and the group list, so lookups by address or index work at once. The
     * bridge is marked ONLINE only when every step succeeds; after any caught failure it is marked
     * OFFLINE and null is returned.
     */
    private Connection establishConnection(boolean updateGroupAndLights) {
    	Connection connection = null; 
    	try {

    		URL url = new URL((String) getThing().getProperties().get(LightifyBindingConstants.URL));
    		connection = new Connection(InetAddress.getByName(url.getHost()));
    		if(updateGroupAndLights){
	    		connection.updateAllLightStatus();
	    		connection.updateGroupList();
    		}
    		updateStatus(ThingStatus.ONLINE);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			updateStatus(ThingStatus.OFFLINE);
			connection = null; 
		} catch (UnknownHostException e) {
			e.printStackTrace();
			updateStatus(ThingStatus.OFFLINE);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(ThingStatus.OFFLINE);
			// If the connection was opened but loading the lists failed, it is closed before null
			// is returned; an error from close is ignored.
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ex) {
				}
				connection = null;
			}
		}
    	return connection;
    }
}
