package org.eclipse.smarthome.binding.hue.handler;

import static org.eclipse.smarthome.binding.hue.HueBindingConstants.*;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.smarthome.binding.hue.internal.HueBridge;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseBridgeHandler;
import org.eclipse.smarthome.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hue binding's HueBridgeHandler: registers with the bridge at {@code ipAddress} if it has no
 * {@code userName} yet, then polls the bridge's lights every {@code pollingInterval} seconds (default 10) and tells
 * its listeners of each new one. The bridge is ONLINE while it answers.
 */
public class HueBridgeHandler extends BaseBridgeHandler {

	public static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = Collections.singleton(THING_TYPE_BRIDGE);

	private static final String DEVICE_TYPE = "EclipseSmartHome#hmip";
	private static final int DEFAULT_POLLING_INTERVAL = 10;

	private final Logger logger = LoggerFactory.getLogger(HueBridgeHandler.class);

	private final List<LightStatusListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, JsonObject> lights = new ConcurrentHashMap<>();
	private HueBridge hueBridge;
	private ScheduledExecutorService poller;

	public HueBridgeHandler(Bridge bridge) {
		super(bridge);
	}

	@Override
	public void initialize() {
		hueBridge = new HueBridge((String) getThing().getConfiguration().get(HOST),
				(String) getThing().getConfiguration().get(USER_NAME));
		poll();
		Object interval = getThing().getConfiguration().get(POLLING_INTERVAL);
		int seconds = interval instanceof Number ? ((Number) interval).intValue() : DEFAULT_POLLING_INTERVAL;
		poller = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "hue bridge " + getThing().getUID());
			thread.setDaemon(true);
			return thread;
		});
		poller.scheduleWithFixedDelay(this::poll, seconds, seconds, TimeUnit.SECONDS);
	}

	@Override
	public void dispose() {
		if (poller != null) {
			poller.shutdownNow();
		}
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		// the bridge has no channels
	}

	public void registerLightStatusListener(LightStatusListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the lights found so far, by id
	 */
	public Map<String, JsonObject> getLights() {
		return lights;
	}

	public void updateLightState(String lightId, JsonObject stateUpdate) {
		try {
			hueBridge.setLightState(lightId, stateUpdate);
		} catch (IOException e) {
			logger.error("state {} of light {} not set: {}", stateUpdate, lightId, e.getMessage());
		}
	}

	private void poll() {
		try {
			if (hueBridge.getUserName() == null) {
				handleConfigurationUpdate(Collections.<String, Object> singletonMap(USER_NAME, hueBridge.link(DEVICE_TYPE)));
			}
			JsonObject found = hueBridge.getLights();
			updateStatus(ThingStatus.ONLINE);
			for (String lightId : found.fieldNames()) {
				// Listeners hear only of lights that are new to this map; a light that vanishes or
				// changes state is never reported, whereas the hue binding also tells its
				// listeners of removed lights and state changes.
				if (lights.put(lightId, found.getJsonObject(lightId)) == null) {
					for (LightStatusListener listener : listeners) {
						listener.onLightAdded(lightId, found.getJsonObject(lightId));
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			logger.warn("hue bridge {} not reached: {}", getThing().getUID(), e.getMessage());
			updateStatus(ThingStatus.OFFLINE);
		}
	}
}
