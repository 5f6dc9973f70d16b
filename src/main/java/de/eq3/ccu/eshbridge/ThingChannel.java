/*
 * CCU virtual channel bound to one ThingDevice that passes CCU parameter writes on to ESH.
 * putParamset first stores the paramset through the superclass. For "VALUES" it then turns LEVEL,
 * RGBW, RGB and WHITE into commands on the thing's channels and sends them through the HmESHBridge
 * singleton. Any other paramset key instead updates SOFTONOFF in the thing's configuration and
 * hands it to the thing's handler. initParamset stores values without any of this forwarding.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;

import java.math.BigDecimal;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.PercentType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse repräsentiert das Verhalten unserer Things. Parameteränderungen
 * der CCU werden hier als Befehle an ESH weitergegeben.
 */
public class ThingChannel extends VirtualChannel {

    private Logger logger = LoggerFactory.getLogger(ThingChannel.class);
    
    /**
     * Supplies the thing whose UID, bridge, type id, configuration and handler choose and receive
     * the commands.
     */
    private ThingDevice device;
    

    public ThingChannel(ThingDevice device) {
        super();
        this.device = device;
    }
    

    public void initParamset(String paramset_key, RpcStruct set) {
        // Calls the superclass directly, skipping the override below, so initial values are stored
        // without sending commands to ESH.
        super.putParamset(paramset_key, set);
    }
    

    /**
     * In dieser Funktion wird jede Änderung an einem Parameter übergeben
     * wir können also unsere Änderung hier abfangen und ESH mitteilen
     * 
     */
    @Override
    public void putParamset(String paramset_key, RpcStruct set) {
        logger.debug("call putParamset: Key {}", paramset_key );

        // Values are stored before forwarding, so the channel keeps them even if a later
        // conversion throws.
        super.putParamset(paramset_key, set);
        
        if (paramset_key.equals("VALUES")) {
            
            //
            // Die Helligkeit wird als Anteil übergeben und in Prozent umgerechnet
            //
            if (set.containsKey("LEVEL")) {
                // The CCU sends a fraction, so 0.5 becomes 50.0. Parsing through toString accepts
                // any numeric type whose text is a valid double.
                Double level = Double.valueOf(set.get("LEVEL").toString()) * 100.0;
                ChannelUID channelUID = null;
                
                // The bridge's binding id picks the target: lightify receives brightness as a
                // DecimalType, and every other binding receives a PercentType on color, or on
                // brightness for the three listed type ids.
                if ( device.getThing().getBridgeUID().getBindingId().equals("lightify") ) {
                    channelUID = new ChannelUID(device.getThing().getUID(), "brightness");
                    DecimalType command = new DecimalType(level);
                    HmESHBridge.getInstance().sendCommand(channelUID, command );
                    
                } else {
                    channelUID = new ChannelUID(device.getThing().getUID(), "color");
                    if ( device.getThing().getThingTypeUID().getId().equals("0100") ||
                            device.getThing().getThingTypeUID().getId().equals("0110") ||
                            device.getThing().getThingTypeUID().getId().equals("0220") ) {
                        // dimmbare Lampen haben keinen Channel color, sondern nur brightness
                        channelUID = new ChannelUID(device.getThing().getUID(), "brightness");
                    }
                    // intValue truncates, so a level of 0.505 gives 50.5 and then 50.
                    PercentType command = new PercentType(level.intValue());
                    HmESHBridge.getInstance().sendCommand(channelUID, command );
                    
                }
            }

            //
            // Attribut RGBW enthält einen Farb Code, welchen wir in HSBType überführen müssen
            //
            if (set.containsKey("RGBW")) {
                String rgbw = (String) set.get("RGBW");
                if ( rgbw != null && rgbw.startsWith("rgb(")) {
                    // Strips "rgb(" and the last character, so "rgb(255, 128, 0)" gives "255, 128,
                    // 0", which is split and trimmed into 255, 128 and 0. Only the first three
                    // parts are used, fewer than three throw ArrayIndexOutOfBoundsException, and
                    // non-numbers throw NumberFormatException.
                    String tmp = rgbw.substring(4, rgbw.length() -1);
                    String[] split = tmp.split(",");
                    HSBType hsbType = HSBType.fromRGB(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), Integer.parseInt(split[2].trim()));
                    ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "color");
                    HmESHBridge.getInstance().sendCommand(channelUID, hsbType );
                }
            }

            //
            // Attribut RGB enthält einen Farb Code, welchen wir in HSBType überführen müssen
            //
            if (set.containsKey("RGB")) {
                String rgb = (String) set.get("RGB");
                if ( rgb != null && rgb.startsWith("rgb(")) {
                    // Same parsing as RGBW. If both keys are present, two color commands are sent,
                    // with RGB last.
                    String tmp = rgb.substring(4, rgb.length() -1);
                    String[] split = tmp.split(",");
                    HSBType hsbType = HSBType.fromRGB(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), Integer.parseInt(split[2].trim()));
                    ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "color");
                    HmESHBridge.getInstance().sendCommand(channelUID, hsbType );
                }
            }

            //
            // Attribut WHITE wird an den Channel temperature übergeben
            //
            if (set.containsKey("WHITE")) {
                // WHITE goes to the temperature channel unscaled, unlike LEVEL.
                Double white = Double.valueOf(set.get("WHITE").toString());

                DecimalType command = new DecimalType(white);
                ChannelUID channelUID = null;

                channelUID = new ChannelUID(device.getThing().getUID(), "temperature");
                HmESHBridge.getInstance().sendCommand(channelUID, command );
            }
        } else {
            logger.debug("set configuration value: {}", set.get("SOFTONOFF"));
            logger.debug("set configuration value: {}", set.get("SOFTONOFF") != null ? set.get("SOFTONOFF").getClass().getName() : null);
            
            // Any non-VALUES paramset reaches the handler update below, even without SOFTONOFF,
            // and the handler receives the configuration's current properties.
            Configuration configuration = device.getThing().getConfiguration();

            if (set.containsKey("SOFTONOFF")) {
                // Parsed through toString and stored as a BigDecimal, so an integer 2 becomes 2.0
                // and then BigDecimal 2.
                Double softonoff = Double.valueOf(set.get("SOFTONOFF").toString());
                logger.debug("set SOFTONOFF to {}", softonoff);
                configuration.put("SOFTONOFF", new BigDecimal((softonoff)) );
            }

            // Geänderte Konfiguration an den Handler übergeben
            device.getThing().getHandler().handleConfigurationUpdate(configuration.getProperties());
        }

    }

}
