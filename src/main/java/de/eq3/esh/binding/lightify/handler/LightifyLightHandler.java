/*
 * Handles one lightify light, plug or group as a thing attached to a LightifyBridgeHandler. When
 * the bridge is ONLINE it registers itself as a listener and goes ONLINE; an added light or group
 * whose name equals the thing label sets it ONLINE again. Commands are routed by channel id and by
 * the GROUP property to the bridge's lamp or group methods, using the thing UID id as lamp address
 * or group index, and run through SafeMethodCaller with a 2000 ms limit.
 */
package de.eq3.esh.binding.lightify.handler;

import com.google.common.collect.Sets;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;

import java.math.BigDecimal;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.smarthome.core.common.SafeMethodCaller;
import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.OnOffType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingStatusDetail;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.eclipse.smarthome.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Group;
import se.m7n.lightify.Light;

public class LightifyLightHandler extends BaseThingHandler implements LightStatusListener {

	private Logger logger = LoggerFactory.getLogger(LightifyLightHandler.class);

	public final static Set<ThingTypeUID> SUPPORTED_THING_TYPES = Sets.newHashSet(LightifyBindingConstants.THING_TYPE_ON_OFF_LIGHT, 
			LightifyBindingConstants.THING_TYPE_WHITE_DIMMER_LIGHT, 
			LightifyBindingConstants.THING_TYPE_DIMMER_LIGHT,
			LightifyBindingConstants.THING_TYPE_COLOR_DIMMER_LIGHT,
			LightifyBindingConstants.THING_TYPE_EXT_COLOR_LIGHT, 
			LightifyBindingConstants.THING_TYPE_PLUG);
	
	/** the identification of this light in the lightify network */
    private String name;
    
    /** a light handler needs a bridge handler in order to access the light */
    private LightifyBridgeHandler bridgeHandler;

	public LightifyLightHandler(Thing thing) {
		super(thing);
	}

	@Override
    public void initialize() {
        logger.debug("Initializing lightify light handler.");
        // getBridge() is null when no bridge is assigned, which initializeThing treats as OFFLINE.
        initializeThing(getBridge() == null ? null : getBridge().getStatus());
    }

	@Override
	public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
		logger.debug("bridgeStatusChanged {}", bridgeStatusInfo);
		initializeThing(bridgeStatusInfo.getStatus());
	}

	/**
	 * Call this method in the initialize method and when the bridge status changes.
	 * This method may be called even if bridge status is not changed to check that
	 * everything is still fine.
	 *
	 * @param bridgeStatus not null when a bridge is present, null otherwise
	 */
	private void initializeThing(ThingStatus bridgeStatus) {
	    logger.debug("initializeThing thing {} bridge {}", getThing().getUID(), getBridge());
	    // Only the null check uses the argument; the status itself is read again from the bridge.
	    if (bridgeStatus != null) {
	        logger.debug("bridge status {}, bridge handler {}", getBridge().getStatus(), getBridge().getHandler());
	        if (getBridge().getStatus() == ThingStatus.ONLINE) {
	            updateStatus(ThingStatus.ONLINE);
	            // Registering replays all known lights and groups, so onLightAdded or onGroupAdded
	            // may run during this call. Every later ONLINE bridge status registers this
	            // handler again.
	            bridgeHandler = (LightifyBridgeHandler) getBridge().getHandler();
	            bridgeHandler.registerLightListener(this);
	        } else {
	            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
	        }
	    } else {
	        updateStatus(ThingStatus.OFFLINE);
	    }
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		logger.debug("handle command {} for channel {}", command, channelUID);
		// bridgeHandler is set only once the bridge was seen ONLINE; before that the command is
		// dropped without a log entry.
		if (bridgeHandler != null) {
			try {
				SafeMethodCaller.call(new SafeMethodCaller.ActionWithException<Void>() {
					@Override
					public Void call() throws Exception {
						// parseBoolean returns false for a missing property or any text other than
						// true in any letter case, so such things are driven as single lamps.
						boolean group = Boolean.parseBoolean(getThing().getProperties().get(LightifyBindingConstants.GROUP));
						switch (channelUID.getId()) {
						case (LightifyBindingConstants.CHANNEL_SWITCH):
							if(command instanceof OnOffType){
								// SOFTONOFF is multiplied by ten and truncated: 1.5 gives 15, 0.04
								// gives 0. A zero result, or a value that is not a BigDecimal,
								// sends a plain switch; any other result becomes a brightness of
								// 100 for ON or 0 for OFF with that step time.
								int softonoff = 0;
								if(LightifyLightHandler.this.thing.getConfiguration().get("SOFTONOFF") instanceof BigDecimal){
									Double softonValue = ((BigDecimal)LightifyLightHandler.this.thing.getConfiguration().get("SOFTONOFF")).doubleValue();
									softonoff = Double.valueOf((softonValue * 10)).intValue();
								}
								if (group) {
									if (softonoff == 0) {
										bridgeHandler.setGroupOnOff(
												getThing().getUID().getId(),
												(OnOffType) command);
									} else {
										bridgeHandler
												.setGroupBrightness(
														getThing().getUID().getId(),
														new DecimalType(OnOffType.ON.equals(command) ? 100 : 0), softonoff);
									}
								} else {
									if (softonoff == 0) {
										bridgeHandler.setLampOnOff(
												getThing().getUID().getId(),
												(OnOffType) command);
									} else {
										bridgeHandler
												.setLampBrightness(
														getThing().getUID().getId(),
														new DecimalType(OnOffType.ON.equals(command) ? 100 : 0), softonoff);
									}
								}
							}
							break;
						case (LightifyBindingConstants.CHANNEL_COLOR):
							if(command instanceof HSBType){
								if (group) { 
									bridgeHandler.setGroupRGBW(getThing().getUID().getId(), (HSBType) command);
								} else {
									bridgeHandler.setLampRGBW(getThing().getUID().getId(), (HSBType) command);
								}
							}
							break;
						case (LightifyBindingConstants.CHANNEL_BRIGHTNESS):
							if(command instanceof DecimalType){
								System.out.println("SOFTONOFF: "+ LightifyLightHandler.this.thing.getConfiguration().get("SOFTONOFF"));
								// The same SOFTONOFF step time is used as the transition time for
								// brightness commands.
								int softonoff = 0;
								if(LightifyLightHandler.this.thing.getConfiguration().get("SOFTONOFF") instanceof BigDecimal){
									Double softonValue = ((BigDecimal)LightifyLightHandler.this.thing.getConfiguration().get("SOFTONOFF")).doubleValue();
									softonoff = Double.valueOf((softonValue * 10)).intValue();
								}
								if (group) { 
									bridgeHandler.setGroupBrightness(getThing().getUID().getId(), (DecimalType) command,
											softonoff);
								} else {
									bridgeHandler.setLampBrightness(getThing().getUID().getId(), (DecimalType) command, softonoff);
								}
							}
							break;
						case (LightifyBindingConstants.CHANNEL_TEMPERATURE):
							if(command instanceof DecimalType){
								if (group) { 
									bridgeHandler.setGroupTemperature(getThing().getUID().getId(),
											(DecimalType) command);
								} else {
									bridgeHandler.setLampTemperature(getThing().getUID().getId(),
											(DecimalType) command);
								}
							}
							break;
						default:
							logger.error("Unknow channel id  {}", channelUID.getId());
						}
						return null;
					}
				}, 2000);
			} catch (TimeoutException ex) {
				logger.warn("calling lightify gateway command '{}' for thing '{}' takes more than {}ms.", command,
						thing.getUID(), 2000);
			} catch (Exception ex) {
				logger.error("Exception while calling lightify gateway command '" + command + "' for thing '"
						+ thing.getUID() + "': " + ex.getMessage(), ex);
			}
		}

	}

	@Override
	public void onLightStateChanged(Connection lightifyClient, Light light) {
		if(light != null){
			if(light.name().equals(this.name)){
			}
		}
	}

	@Override
	public void onLightRemoved(Connection lightifyClient, Light Light) {
		
	}

	@Override
	public void onLightAdded(Connection lightifyClient, Light light) {
		// Matches by thing label, not by the name field, so changing the thing's label changes
		// which light marks it ONLINE.
		if(light.name().equals(this.thing.getLabel())){
			this.updateStatus(ThingStatus.ONLINE);
		}
	}

	@Override
	public void onGroupAdded(Connection lightifyClient, Group group) {
		if(group.name().equals(this.thing.getLabel())){
			this.updateStatus(ThingStatus.ONLINE);
		}
	}
	
}
