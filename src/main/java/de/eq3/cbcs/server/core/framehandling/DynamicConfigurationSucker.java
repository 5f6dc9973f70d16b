package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * this class stores parameter data received via {@link ResponseConfigurationDataFrame}
 */
public class DynamicConfigurationSucker {
	/** indicates that all parameter lists have been read */
	public final static byte FINISHED_PARAMETERLIST_NUMBER = (byte) 0xFFL;
	/** the key identifying the device channel to be handled */
	private final DeviceChannelConfigurationMapKey key;
	/** known parameter descriptions */
	private final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists;
	/** received parameter data */
	private final SortedMap<Integer, ArrayList<ConfigurationData>> parameterListsData;

	/**
	 * constructor
	 * 
	 * @param key
	 *          the key identifying the device and channel the configuration is for
	 * @param parameterLists
	 *          the parameter descriptions we know about (i.e. the device's channel's parameter descriptions)
	 */
	public DynamicConfigurationSucker(final DeviceChannelConfigurationMapKey key,
			final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists) {
		this.key = key;
		this.parameterLists = parameterLists;

		parameterListsData = new TreeMap<>();
		for (final Integer listNumber : this.parameterLists.keySet()) {
			parameterListsData.put(listNumber, new ArrayList<ConfigurationData>());
		}
	}

	/**
	 * Get the ID of the device and index of the channel of which we are receiving configuration data
	 * 
	 * @return the device/channel key
	 */
	public DeviceChannelConfigurationMapKey getKey() {
		return key;
	}

	/**
	 * add the parameter data received in a response configuration data frame
	 * 
	 * 
	 * @param configurationFrame
	 *          the data contained in the received frame
	 * @return the number of the next parameter list we need to request or {@link #FINISHED_PARAMETERLIST_NUMBER} if
	 *         all lists have been read
	 */
	public byte addResponseData(final ResponseConfigurationDataFrame configurationFrame) {
		final Integer parameterListNumber = Integer.valueOf(configurationFrame.getParameterListNumber() & 0xFF);
		final ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);
		for (final ConfigurationData configurationData : configurationFrame.getConfigurationParameters()) {
			// store these configuration data objects in the data list
			parameterListData.add(configurationData);
		}
		// if the end of a parameter list was reached in this frame, request the next list
		if (configurationFrame.isEndReached()) {
			for (final Integer listNumber : parameterLists.keySet()) {
				if (listNumber.intValue() > parameterListNumber.intValue()) {
					// we found the next parameter list number, return it
					return listNumber.byteValue();
				}
			}
			// we didn't find the next list number, which means all lists have been read, so return this
			// message
			return FINISHED_PARAMETERLIST_NUMBER;
		}
		// end of parameter list was not reached yet, request the next frame of the same list
		return parameterListNumber.byteValue();
	}

	/**
	 * create a map with the logical configuration parameters from the received raw parameter data
	 * 
	 * @return a map, indexed by parameter name, containing the logical representations of the parameters obtained from
	 *         their raw data
	 * @throws ConversionException
	 *           thrown if one of the parameters could not be converted from physical to logical
	 */
	public HashMap<String, Object> getLogicalValuesFromData() throws ConversionException {
		final HashMap<String, Object> logicalParameters = new HashMap<>();
		for (final Integer parameterListNumber : parameterLists.keySet()) {
			final HashMap<String, ConfigurationParameter> parameters = parameterLists.get(parameterListNumber);
			final ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);
			for (final String parameterKey : parameters.keySet()) {
				final ConfigurationParameter parameter = parameters.get(parameterKey);
				final ITypeConverter converter = parameter.getTypeConverter();
				// create a byte array for the current parameter
				// the length must include one byte that has the bit alignment
				int numberOfBytes = parameter.getLengthByte();
				if (parameter.getLengthBit() != 0 || parameter.getIndexBit() != 0) {
					++numberOfBytes;
				}
				// if the bit alignment leads to the last byte also containing bits of the next byte, add one more byte
				// because the remaining bits are going to be shifted in
				if (parameter.getLengthBit() + parameter.getIndexBit() > 8) {
					++numberOfBytes;
				}
				byte[] parameterData = new byte[numberOfBytes];
				// iterate over the received data for this list and pick out the ones belonging to this
				// parameter
				for (final ConfigurationData singleData : parameterListData) {
					final int dataIndex = singleData.getIndex() & 0xFF;
					if (dataIndex >= parameter.getIndexByte() && dataIndex < parameter.getIndexByte() + numberOfBytes) {
						parameterData[dataIndex - parameter.getIndexByte()] = singleData.getValue();
					}
				}
				// shift the physical data to align the bits for conversion
				parameterData = parameter.shiftPhysicalToLogical(parameterData);
				// convert to logical
				final Object value = converter.convertPhysicalToLogical(parameterData);
				logicalParameters.put(parameterKey, value);
			}
		}
		return logicalParameters;
	}
}
