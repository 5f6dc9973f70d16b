package de.eq3.cbcs.util.core;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Provides access to properties from the service configuration files. Logs the
 * location, from which the property came. (provides
 * {@link #get(String, int, String, String)} which reads first from the main
 * property file an then goes on to the file configured inside the property file
 * using the property file name given as parameter alternativeConfigFileProperty
 * )
 */
public class ServicePropertyHelper
{

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ServicePropertyHelper.class);

	/**
	 * Reads the parametrized value of the parameter from the master property
	 * file. If the property was not found there, the property is searched in an
	 * alternative config file named in the master file using alternative config
	 * property alternativeConfigFileProperty.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_argument1
	 *            Value which will replace "{0}".
	 * @param alternativeConfigFileProperty
	 *            Name of the the alternative configuration file property.
	 * @param p_defaultsTo
	 *            value to be retrieved if neither property is present in any
	 *            config file or is empty.
	 * @return Value of property or p_defaultsTo if no alternative config file
	 *         is given.
	 */
	public static synchronized String get(String p_property, int p_argument1, String alternativeConfigFileProperty, String p_defaultsTo) throws IOException
	{
		String propertyName = MessageFormat.format(p_property, p_argument1);
		return get(propertyName, alternativeConfigFileProperty, p_defaultsTo);
	}

	/**
	 * Reads the value of the parameter from the master property file. If the
	 * property was not found there, the property is searched in an alternative
	 * config file named in the master file using alternative config property
	 * alternativeConfigFileProperty.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param alternativeConfigFileProperty
	 *            Name of the the alternative configuration file property.
	 * @param p_defaultsTo
	 *            value to be retrieved if neither property is present in any
	 *            config file or is empty.
	 * @return Value of property or p_defaultsTo if no alternative config file
	 *         is given.
	 */
	public static synchronized String get(String p_property, String alternativeConfigFileProperty, String p_defaultsTo) throws IOException
	{
		String firstTryValue = ServiceProperties.get(p_property);
		if (firstTryValue != null && !firstTryValue.isEmpty())
		{
			return firstTryValue;
		}
		// first reading from main property file failed - try second try from
		// alternative file
		StringBuilder logMessage = new StringBuilder("Property " + p_property + " not found in main config file.");
		String alternativeConfigFilePath = ServiceProperties.get(alternativeConfigFileProperty);
		if (alternativeConfigFilePath == null || alternativeConfigFilePath.isEmpty())
		{
			logMessage.append(" Alternative config file " + alternativeConfigFileProperty + " not given either.");
			logger.info(logMessage.append(" Use default value...").toString());
			return p_defaultsTo;
		}
		File alternativeConfigFile = new File(alternativeConfigFilePath);
		if (!alternativeConfigFile.exists())
		{
			logMessage.append(" Alternative config file " + alternativeConfigFilePath + " does not exist.");
			logger.error(logMessage.toString());
			throw new FileNotFoundException(logMessage.toString());
		}
		try (FileInputStream is = new FileInputStream(alternativeConfigFile))
		{
			Properties alternativeConfigProperties = new Properties();
			alternativeConfigProperties.load(is);
			String secondTryValue = alternativeConfigProperties.getProperty(p_property);
			if (secondTryValue == null || secondTryValue.isEmpty())
			{
				logMessage.append(" Not found in alternative config file either.");
				logger.error(logMessage.toString());
				throw new IOException(logMessage.toString());
			}
			else
			{
				logger.debug("Property value " + p_property + " was read from alternative config file.");
				return secondTryValue;
			}
		}
		catch (IOException e)
		{
			logMessage.append(" Error while reading alternative config file '" + alternativeConfigFilePath + "': " + e.getMessage());
			throw e;
		}
	}
}
