package org.eclipse.smarthome.binding.hue.handler;

import static org.eclipse.smarthome.binding.hue.HueBindingConstants.*;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.OnOffType;
import org.eclipse.smarthome.core.library.types.PercentType;
import org.eclipse.smarthome.core.thing.Bridge;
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

/**
 * Stand-in for the hue binding's HueLightHandler: turns commands on the channels switch, brightness, color and
 * temperature (Kelvin) into state updates of light {@code lightId} of its bridge (bri 1..254, hue 0..65535, sat 0..254,
 * ct 153..500 mired). The light is ONLINE while its bridge is.
 */
public class HueLightHandler extends BaseThingHandler {

	public static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = new HashSet<>(Arrays.asList(THING_TYPE_ON_OFF_LIGHT,
			THING_TYPE_ON_OFF_PLUG, THING_TYPE_DIMMABLE_LIGHT, THING_TYPE_DIMMABLE_PLUG, THING_TYPE_COLOR_LIGHT,
			THING_TYPE_EXTENDED_COLOR_LIGHT, THING_TYPE_COLOR_TEMPERATURE_LIGHT));

	/**
	 * The hue binding's colour temperature channel is color_temperature and takes a percentage
	 * spread over the mired range; here the channel is temperature and takes Kelvin, for example
	 * 4000 K gives 1000000 / 4000 = 250 mired.
	 */
	private static final String CHANNEL_TEMPERATURE = "temperature";
	private static final int MIN_COLOR_TEMPERATURE = 153;
	private static final int MAX_COLOR_TEMPERATURE = 500;

	private final Logger logger = LoggerFactory.getLogger(HueLightHandler.class);

	public HueLightHandler(Thing thing) {
		super(thing);
	}

	@Override
	public void initialize() {
		Bridge bridge = getBridge();
		bridgeStatusChanged(new ThingStatusInfo(bridge == null ? ThingStatus.OFFLINE : bridge.getStatus(),
				ThingStatusDetail.NONE, null));
	}

	@Override
	public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
		if (bridgeStatusInfo.getStatus() == ThingStatus.ONLINE) {
			updateStatus(ThingStatus.ONLINE);
		} else {
			updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
		}
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		JsonObject state;
		if (command instanceof OnOffType) {
			state = new JsonObject().put("on", command == OnOffType.ON);
		} else if (command instanceof HSBType && CHANNEL_COLOR.equals(channelUID.getId())) {
			HSBType hsb = (HSBType) command;
			state = brightness(hsb).put("hue", (int) Math.round(hsb.getHue().doubleValue() * 65535 / 360))
					.put("sat", (int) Math.round(hsb.getSaturation().doubleValue() * 254 / 100));
		} else if (command instanceof DecimalType && CHANNEL_TEMPERATURE.equals(channelUID.getId())) {
			// the colour temperature in Kelvin, as the CCU's ThingChannel sends it
			state = new JsonObject().put("ct", (int) Math.max(MIN_COLOR_TEMPERATURE,
					Math.min(MAX_COLOR_TEMPERATURE, Math.round(1000000 / ((DecimalType) command).doubleValue()))));
		} else if (command instanceof PercentType) {
			state = brightness((PercentType) command);
		} else {
			logger.warn("command {} for channel {} not supported", command, channelUID);
			return;
		}
		Bridge bridge = getBridge();
		if (bridge == null || !(bridge.getHandler() instanceof HueBridgeHandler)) {
			logger.warn("light {} has no bridge, command {} dropped", getThing().getUID(), command);
			return;
		}
		((HueBridgeHandler) bridge.getHandler()).updateLightState((String) getThing().getConfiguration().get(LIGHT_ID),
				state);
	}

	/**
	 * @return off for 0, else on with the brightness (1..254)
	 */
	private static JsonObject brightness(PercentType percent) {
		if (percent.doubleValue() <= 0) {
			return new JsonObject().put("on", false);
		}
		return new JsonObject().put("on", true).put("bri", (int) Math.max(1, Math.round(percent.doubleValue() * 2.54)));
	}
}
