/*
 * Reads channel type definitions from XML and publishes them as five maps keyed by channel type
 * and type version. Nothing is read until loadChannelTypeDefinitions is called: it replaces the
 * five maps with empty ones, then parseChannelTypeDefinitions gets parsed documents from
 * loadChannelTypeDefinitionFiles and runs a set of XPath expressions on each one. The documents
 * come from a fixed list of bundled resources, then from any channel_type_ files in an optional
 * directory. State, configuration and link configuration entries are lists of parameter id and
 * subtype keys, and generated_parameter elements add keys produced by a factory class named in the
 * XML. Once every document is read, the maps are handed to the ChannelTypeDefinitionsState,
 * ChannelTypeDefinitionsConfiguration and ChannelTypeDefinitionsLinks objects.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChannelTypeReader {
    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeReader.class);

    /** The State Channel Type definitions will be initialized from the XML
     * document. */
    private HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>> channelTypeDefinitionsState;

    /** The Configuration Channel Type definitions will be initialized from the
     * XML document. */
    private HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>> channelTypeDefinitionsConfiguration;

    /** The Link Channel Type definitions will be initialized from the XML
     * document. */
    private HashMap<ChannelTypeMapKey,ArrayList<String>> channelTypeDefinitionsLinkTypes;

    /** The Link Configuration definitions will be initialized from the XML
     * document. */
    private HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>> channelTypeDefinitionsLinkConfiguration;

    /** The link role per channel type will be initialized from the XML
     * document. */
    private HashMap<ChannelTypeMapKey,String> channelTypeDefinitionsLinkRoles;

    /**
     * Optional directory of extra channel type files; null or empty means only the bundled
     * resources are read. It is package-private and not final, so it can still be set after
     * construction.
     */
    String pathDeviceDescriptions = null;

    /**
     * Leaves the directory null, so only the bundled files are read.
     */
    public ChannelTypeReader() {
    }
    
    public ChannelTypeReader(String pathDeviceDescriptions) {
        this.pathDeviceDescriptions = pathDeviceDescriptions;
    }
  
    public static ParameterMapKey getParameterMapKeyFromNode(Node parameterNode) {
        Node subtypeNode = parameterNode.getAttributes().getNamedItem("subtype");
        String parameterID = parameterNode.getFirstChild().getNodeValue();
        String subtypeID = "default";
        if (subtypeNode != null) {
            subtypeID = subtypeNode.getNodeValue();
        }
        return new ParameterMapKey(parameterID, subtypeID);
    }
    
    /**
     * Fresh maps are created on each call, so a reload starts empty, and maps handed out by an
     * earlier load are not changed. Any exception from reading, parsing or the XPath lookups is
     * rethrown as IllegalStateException, so callers see one unchecked failure, and the publishing
     * step at the end of parsing is not reached for that attempt.
     */
    public void loadChannelTypeDefinitions() {
        try {
            this.channelTypeDefinitionsState = new HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>>();
            this.channelTypeDefinitionsConfiguration = new HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>>();
            this.channelTypeDefinitionsLinkTypes = new HashMap<ChannelTypeMapKey,ArrayList<String>>();
            this.channelTypeDefinitionsLinkConfiguration = new HashMap<ChannelTypeMapKey,ArrayList<ParameterMapKey>>();
            this.channelTypeDefinitionsLinkRoles = new HashMap<ChannelTypeMapKey,String>();
            parseChannelTypeDefinitions();
        } catch (Exception e) {
            // without its channel types no device description can be built
            throw new IllegalStateException("SYSTEM: could not load the channel type definitions", e);
        }
    }

    /**
     * Each document describes one channel type; the XPath expressions are absolute, so they read
     * only from the document's root channel element.
     */
    private void parseChannelTypeDefinitions() throws Exception {
        List<Document> channelTypeDefinitions = this.loadChannelTypeDefinitionFiles();
        XPath xPath =  XPathFactory.newInstance().newXPath();

        // Type and type version together form the map key, so the same type in two type versions
        // gives two separate entries.
        String xPathExpressionChannelType = "/channel/@type";
        String xPathExpressionChannelTypeVersion = "/channel/@typeversion";

        String xPathExpressionLinkTypes = "/channel/link/type";
        String xPathExpressionLinkRole = "/channel/link/@role";
        String xPathExpressionLinkConfiguration = "/channel/link/configuration/parameter";

        String xPathExpressionStateParameter = "/channel/state/parameter";
        String xPathExpressionConfigurationParameter = "/channel/configuration/parameter";
        String xPathExpressionGeneratedConfigurationParameter = "/channel/configuration/generated_parameter";
        String xPathExpressionGeneratedStateParameter = "/channel/state/generated_parameter";

        // The four lists are created anew for each document, so every channel type key gets its
        // own list objects.
        for (Document doc: channelTypeDefinitions) {
            ArrayList<ParameterMapKey> stateParameter = new ArrayList<ParameterMapKey>();
            ArrayList<ParameterMapKey> configurationParameter = new ArrayList<ParameterMapKey>();
            ArrayList<String> linkTypes = new ArrayList<String>();
            ArrayList<ParameterMapKey> linkConfiguration = new ArrayList<ParameterMapKey>();

            Node channelType = (Node) xPath.compile(xPathExpressionChannelType).evaluate(doc, XPathConstants.NODE);
            Node channelTypeVersion = (Node) xPath.compile(xPathExpressionChannelTypeVersion).evaluate(doc, XPathConstants.NODE);

            // getNodeValue on a null Node throws when the root lacks type or typeversion, which
            // aborts the whole load through loadChannelTypeDefinitions. A later document with the
            // same type and version replaces the earlier entry in each map that it writes to.
            ChannelTypeMapKey channelTypeKey = new ChannelTypeMapKey(channelType.getNodeValue(), channelTypeVersion.getNodeValue());

            // Evaluated as a single NODE, so when there are several link elements only the role of
            // the first one in document order is taken. The role is stored for every document, so
            // the link role map has an entry for every key.
            Node linkRole = (Node) xPath.compile(xPathExpressionLinkRole).evaluate(doc, XPathConstants.NODE);
            // a channel type without link role takes part in no link
            this.channelTypeDefinitionsLinkRoles.put(channelTypeKey, linkRole != null ? linkRole.getNodeValue() : LinkRole.NONE.name());

            NodeList stateParameterNodes = (NodeList) xPath.compile(xPathExpressionStateParameter).evaluate(doc, XPathConstants.NODESET);
            NodeList configurationParameterNodes = (NodeList) xPath.compile(xPathExpressionConfigurationParameter).evaluate(doc, XPathConstants.NODESET);
            NodeList linkTypeNodes = (NodeList) xPath.compile(xPathExpressionLinkTypes).evaluate(doc, XPathConstants.NODESET);
            NodeList linkConfigurationNodes = (NodeList) xPath.compile(xPathExpressionLinkConfiguration).evaluate(doc, XPathConstants.NODESET);

            NodeList generatedConfigurationParameterNodes = (NodeList) xPath.compile(xPathExpressionGeneratedConfigurationParameter).evaluate(doc, XPathConstants.NODESET);
            NodeList generatedStateParameterNodes = (NodeList) xPath.compile(xPathExpressionGeneratedStateParameter).evaluate(doc, XPathConstants.NODESET);

            // A map only gets an entry when the document has matching nodes, so a channel type
            // without state parameters has no key in the state map rather than an empty list, and
            // any same-key entry from an earlier document is kept.
            if (stateParameterNodes.getLength() > 0) {
                for (int i=0; i < stateParameterNodes.getLength(); i++) {
                    Node node = stateParameterNodes.item(i);
                    stateParameter.add(this.getParameterMapKeyFromNode(node));
                }
                this.channelTypeDefinitionsState.put(channelTypeKey, stateParameter);
            }
            // Generated keys are appended to the same list that already holds the plain state
            // parameters, so the second put stores the same list object again and the entry holds
            // both kinds, plain ones first. Only the keys of the factory's map are kept; its
            // parameter objects are dropped here.
            if (generatedStateParameterNodes.getLength() > 0) {
                for (int i=0; i < generatedStateParameterNodes.getLength(); i++) {
                    // A factory that fails returns an empty map, which adds nothing to the list.
                    HashMap<ParameterMapKey, ConfigurationParameter> map = this.parseGeneratedParamNode(generatedStateParameterNodes.item(i));
                    stateParameter.addAll(map.keySet());
                }
                this.channelTypeDefinitionsState.put(channelTypeKey, stateParameter);
            }
            // Configuration follows the same two steps as state: plain parameters first, then
            // generated ones appended to the same list and put again.
            if (configurationParameterNodes.getLength() > 0) {
                for (int i=0; i < configurationParameterNodes.getLength(); i++) {
                    Node node = configurationParameterNodes.item(i);
                    configurationParameter.add(this.getParameterMapKeyFromNode(node));
                }
                this.channelTypeDefinitionsConfiguration.put(channelTypeKey, configurationParameter);
            }
            if (generatedConfigurationParameterNodes.getLength() > 0) {
                for (int i=0; i < generatedConfigurationParameterNodes.getLength(); i++) {
                    HashMap<ParameterMapKey, ConfigurationParameter> map = this.parseGeneratedParamNode(generatedConfigurationParameterNodes.item(i));
                    configurationParameter.addAll(map.keySet());
                }
                this.channelTypeDefinitionsConfiguration.put(channelTypeKey, configurationParameter);
            }
            if (linkTypeNodes.getLength() > 0) {
                for (int i=0; i < linkTypeNodes.getLength(); i++) {
                    Node node = linkTypeNodes.item(i);
                    // Link types are plain strings taken from the element text, not parameter
                    // keys; an empty type element has no first child and throws.
                    linkTypes.add(node.getFirstChild().getNodeValue());
                }
                this.channelTypeDefinitionsLinkTypes.put(channelTypeKey, linkTypes);
            }
            if (linkConfigurationNodes.getLength() > 0) {
                for (int i=0; i < linkConfigurationNodes.getLength(); i++) {
                    Node node = linkConfigurationNodes.item(i);
                    linkConfiguration.add(this.getParameterMapKeyFromNode(node));
                }
                this.channelTypeDefinitionsLinkConfiguration.put(channelTypeKey, linkConfiguration);
            }
        }
        // The maps are handed over only after every document is processed, so the receiving
        // objects never get maps that this reader is still filling.
        ChannelTypeDefinitionsState.get().setChannelTypeDefinitions(this.channelTypeDefinitionsState);
        ChannelTypeDefinitionsConfiguration.get().setChannelTypeDefinitions(this.channelTypeDefinitionsConfiguration);
        ChannelTypeDefinitionsLinks.get().setLinkTypes(this.channelTypeDefinitionsLinkTypes);
        ChannelTypeDefinitionsLinks.get().setLinkRoles(this.channelTypeDefinitionsLinkRoles);
        ChannelTypeDefinitionsLinks.get().setLinkConfiguration(this.channelTypeDefinitionsLinkConfiguration);
   }

    /**
     * Returns the parsed documents in read order: bundled resources in list order first, then
     * directory files. parseChannelTypeDefinitions applies them in that order, so a later document
     * overrides an earlier one with the same key.
     */
    private List<Document> loadChannelTypeDefinitionFiles() throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The features must be set on the factory before this call, since a builder takes its
        // settings from the factory when it is created. setFeature throws
        // ParserConfigurationException if the parser lacks a feature, which ends the load.
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        List<Document> channelTypeDefinitions = new ArrayList<Document>();
        Document channelType = null;
        // Bare file names are resolved by getResourceAsStream relative to this class's package, so
        // the bundled files must sit in the same package as ChannelTypeReader.
        List<String> channelTypeFiles = new ArrayList<String>();
        channelTypeFiles.add("channel_type_maintenance.xml");
        channelTypeFiles.add("channel_type_maintenance_router.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_burstlistener.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_eventlistener.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_cycliclistener.xml");
        channelTypeFiles.add("channel_type_maintenance_smokedetector.xml");
        channelTypeFiles.add("channel_type_shutter_contact_transceiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_receiver_trv.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_receiver_wth.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_trv.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_wth.xml");
        channelTypeFiles.add("channel_type_heating_shutter_contact_receiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_cl_receiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_cl_transmitter.xml");
        channelTypeFiles.add("channel_type_heating_key_receiver.xml");
        channelTypeFiles.add("channel_type_key_transceiver.xml");
        channelTypeFiles.add("channel_type_key_transceiver_2.xml");
        channelTypeFiles.add("channel_type_heating_room_th_receiver.xml");
        channelTypeFiles.add("channel_type_heating_room_th_transceiver.xml");
        channelTypeFiles.add("channel_type_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_switch_transmitter_2.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_2.xml");
        channelTypeFiles.add("channel_type_energy_meter_transmitter.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_smoke_detector.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver_2.xml");
        channelTypeFiles.add("channel_type_dimmer_transmitter.xml");
        channelTypeFiles.add("channel_type_dimmer_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_alarm_switch_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_rotary_handle_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_pump_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_dehumidifier_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_input_receiver.xml");
        channelTypeFiles.add("channel_type_generic_input_transmitter.xml");
        channelTypeFiles.add("channel_type_analog_output_transceiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_wth2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_transmitter.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_rbga.xml");
        channelTypeFiles.add("channel_type_acceleration_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_direct_transmitter.xml");
        channelTypeFiles.add("channel_type_switch_transmitter_bwth.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_bwth.xml");
        channelTypeFiles.add("channel_type_presencedetection_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_boiler_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_pump_trasmitter.xml");
        channelTypeFiles.add("channel_type_passage_detector.xml");
        channelTypeFiles.add("channel_type_passage_detector_direction_transmitter.xml");
        channelTypeFiles.add("channel_type_passage_detector_counter_transmitter.xml");        
        channelTypeFiles.add("channel_type_blind_transmitter.xml");
        channelTypeFiles.add("channel_type_blind_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_shutter_transmitter.xml");
        channelTypeFiles.add("channel_type_shutter_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_switch_week_profile.xml");
        channelTypeFiles.add("channel_type_dimmer_week_profile.xml");
        channelTypeFiles.add("channel_type_blind_week_profile.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_wgc.xml");
        channelTypeFiles.add("channel_type_climate_transceiver.xml");
        channelTypeFiles.add("channel_type_weather_transmit.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_wind_speed.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_temperature.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_humidity.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_brightness.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_rain_quantity.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_rain_drop.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_wind_direction.xml");
        channelTypeFiles.add("channel_type_state_reset_receiver.xml");
        channelTypeFiles.add("channel_type_power_mains_transmitter.xml");

        // A missing resource is only logged at debug level and skipped, and an IOException while
        // reading is logged as a warning and skipped. A SAXException from malformed XML is not
        // caught here and ends the whole load.
        for (String channelTypeFile : channelTypeFiles) {
            try {
                InputStream is = getClass().getResourceAsStream(channelTypeFile);
                if (is != null) {
                    channelType = docBuilder.parse(is);
                    channelTypeDefinitions.add(channelType);
                }  else {
                    logger.debug("SYSTEM: could nor load channel type file {}, no resource available", channelTypeFile);
                }
            } catch (IOException ex) {
                // ignore missing channel type definitions
                logger.warn("SYSTEM: could nor load channel type file {} Exception: {}", channelTypeFile, ex.getMessage());
            }
        }

        // Directory files are parsed without a per-file catch, so one unreadable or malformed file
        // aborts the load.
        if (pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {
            // channel type files from this path are read after the bundled ones
            File pathChannelTypeDefinitions = new File(pathDeviceDescriptions);
            if (pathChannelTypeDefinitions.exists() && pathChannelTypeDefinitions.isDirectory()) {
                // File.list gives no guaranteed order, so when two directory files define the same
                // type and version, which one wins is not fixed. Only the name prefix is checked,
                // not the extension.
                for (String fileName : pathChannelTypeDefinitions.list()) {
                    if (fileName.startsWith("channel_type_")) {
                        String filePath = pathDeviceDescriptions + File.separator + fileName;
                        logger.debug("SYSTEM: load channel type file {}", filePath);
                        channelTypeDefinitions.add(docBuilder.parse(filePath));
                    }
                }
            }
        }

        return channelTypeDefinitions;
    }

    /**
     * Creates the class named in the factory attribute through its no-argument constructor, passes
     * it the typed values from readGeneratedParamParameters, and returns the factory's parameter
     * map. A missing attribute or any exception is logged and yields an empty map, so the channel
     * type still loads without the generated parameters.
     */
    private <T extends AbstractParameter> HashMap<ParameterMapKey, T> parseGeneratedParamNode(Node generatedParamNode) {
        Node factoryNode = generatedParamNode.getAttributes().getNamedItem("factory");
        if (factoryNode != null) {
            String factoryClassName = factoryNode.getNodeValue();
            try {
                // Class.forName resolves the name with this class's own loader, so the factory
                // class must be reachable from it.
                Object o = Class.forName(factoryClassName).newInstance();
                @SuppressWarnings("unchecked")
                IGeneratedParameterFactory<ConfigurationParameter> factory = (IGeneratedParameterFactory<ConfigurationParameter>)o;
                HashMap<String, Object> factoryParams = this.readGeneratedParamParameters(generatedParamNode);
                // The cast through the raw HashMap only satisfies the compiler and checks no
                // entries; the callers here read only the keys.
                return (HashMap<ParameterMapKey, T>)(HashMap)factory.getParameterMap(factoryParams);
            } catch(ClassNotFoundException cnfe) {
                logger.error("Factory class not found.", cnfe);
            } catch(ClassCastException cce) {
                logger.error("Factory class not of type IGeneratedParameterFactory.", cce);
            } catch (Exception e) {
                logger.error("Factory class could not be instantiated.", e);
            }
        } else {
            // A generated_parameter without a factory attribute is reported only at trace level.
            if (logger.isTraceEnabled()) logger.trace("Error parsing generated_parameter. Missing factory attribute.");
        }
        return new HashMap<ParameterMapKey, T>(0);
    }

    /**
     * Collects name-to-value pairs from the element children of a generated_parameter node,
     * skipping the text and other kinds of node between them.
     */
    private HashMap<String, Object> readGeneratedParamParameters(Node generatedParamNode) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        for (int i=0; i < generatedParamNode.getChildNodes().getLength(); i++) {
            Node factoryParamNode = generatedParamNode.getChildNodes().item(i);
            // Detect start tags
            if (factoryParamNode.getNodeType() == Node.ELEMENT_NODE) {
                // A child that lacks a name or type attribute is skipped with a trace message.
                Node node = factoryParamNode.getAttributes().getNamedItem("name");
                if (node == null) {
                    if (logger.isTraceEnabled()) logger.trace("Error parsing generated_parameter. Factory parameter has no name attribute.");
                } else {
                    String parameterName = node.getNodeValue();
                    node = factoryParamNode.getAttributes().getNamedItem("type");
                    if (node == null) {
                        if (logger.isTraceEnabled()) logger.trace("Error parsing generated_parameter. Factory parameter has no type attribute.");
                    } else {
                        String type = node.getNodeValue();
                        // An element with no content is skipped entirely, so its name is absent
                        // from the map rather than mapped to null.
                        if (factoryParamNode.hasChildNodes()) {
                            String paramValueString = factoryParamNode.getFirstChild().getNodeValue();    
                            Object paramValue = null;
                            try {
                                // The type match ignores case. For type "Integer" with text 42,
                                // the map gets the Integer 42. An unrecognised type leaves
                                // paramValue null, and the name is still put with a null value.
                                // Text that does not parse as the number type, such as " 42" with
                                // a leading space for integer, throws NumberFormatException, which
                                // is logged and leaves the name out.
                                if (type.equalsIgnoreCase("integer")) {
                                    paramValue = new Integer(paramValueString);
                                } else if (type.equalsIgnoreCase("float")) {
                                    paramValue = new Float(paramValueString);
                                } else if (type.equalsIgnoreCase("double")) {
                                    paramValue = new Double(paramValueString);
                                } else if (type.equalsIgnoreCase("long")) {
                                    paramValue = new Long(paramValueString);
                                } else if (type.equalsIgnoreCase("string")) {
                                    paramValue = paramValueString;
                                }
                                // A later child with the same name replaces the earlier value.
                                paramsMap.put(parameterName, paramValue);
                            } catch (Exception e) {
                                logger.error("Error casting factory parameter to specified type.",  e);
                            }
                        }
                    }
                }
            }
        }
        return paramsMap;
    }

}
