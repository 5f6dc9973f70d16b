package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Configuration for the service is read from a properties file. This class
 * gives access to the properties.
 */
public class ServiceProperties
{

	private static Properties V_configProperties = null;

	// disable default constructor
	private ServiceProperties()
	{

	}

	/**
	 * Initializes the properties from a file.
	 *
	 * @param p_propertyFile
	 *            Name of the properties file.
	 * @throws IOException
	 *             If reading the properties file fails.
	 */
	public static synchronized void init(String p_propertyFile) throws IOException
	{
		V_configProperties = new Properties();
		File V_propFile = new File(p_propertyFile);
		V_propFile = new File(V_propFile.getAbsolutePath());
		try (FileInputStream V_fileStream = new FileInputStream(V_propFile))
		{
			V_configProperties.load(V_fileStream);
		}
		if (!V_configProperties.containsKey("Config.Dir"))
		{
			V_configProperties.put("Config.Dir", V_propFile.getParent());
		}
		loadAdditionalConfigFiles();
	}

	/**
	 * Initializes empty properties.
	 */
	public static synchronized void init()
	{
		V_configProperties = new Properties();
	}

	/**
	 * Initializes with the given properties.
	 */
	public static synchronized void init(Properties p_properties)
	{
		V_configProperties = p_properties;
	}

	/**
	 * loads additional config files. File names are read from main config file
	 * property "Config.Include" and are separated by ";". It is supposed that
	 * these files are located in the directory which contains the main config
	 * file.
	 */
	public static synchronized void loadAdditionalConfigFiles()
	{
		if (V_configProperties.containsKey("Config.Include"))
		{
			String includes = V_configProperties.getProperty("Config.Include");
			StringTokenizer tok = new StringTokenizer(includes, ";");
			String V_configDir = V_configProperties.getProperty("Config.Dir");
			while (tok.hasMoreElements())
			{
				String V_configFile = (String) tok.nextElement();
				V_configFile = V_configDir + File.separator + V_configFile;
				try (FileInputStream V_fileStream = new FileInputStream(V_configFile))
				{
					V_configProperties.load(V_fileStream);
				}
				catch (IOException e)
				{
					// ignore this error...assume that the file does not exist
				}
			}
		}
	}

	/**
	 * Query whether the property file has been read out.
	 *
	 * @return True. if the class has already been initialized. False otherwise.
	 */
	public static synchronized boolean isInitialized()
	{
		return V_configProperties != null;
	}

	/**
	 * Queries whether a property exists.
	 *
	 * @param p_property
	 *            This is the property and will not be modified.
	 * @return true If the Property exists, false otherwise.
	 */
	public static synchronized boolean has(String p_property)
	{
		return V_configProperties.containsKey(p_property);
	}

	/**
	 * Checks whether a parameterized property exists.
	 * 
	 * @param p_property
	 *            This is the property and will not be modified.
	 * @param p_no
	 *            Value which will replace "{0}".
	 * @return true If the Property exists, false otherwise.
	 */
	public static synchronized boolean has(String p_property, int p_no)
	{
		final String V_key = MessageFormat.format(p_property, String.valueOf(p_no));
		return V_configProperties.containsKey(V_key);
	}

	/**
	 * Checks whether a parameterized property exists.
	 * 
	 * @param p_property
	 *            This is the property and will not be modified.
	 * @param p_argument1
	 *            Value which will replace "{0}".
	 * @return true If the Property exists, false otherwise.
	 */
	public static synchronized boolean has(String p_property, String p_argument1)
	{
		final String V_key = MessageFormat.format(p_property, p_argument1);
		return V_configProperties.containsKey(V_key);
	}

	/**
	 * Checks whether a parameterized property exists.
	 *
	 * @param p_property
	 *            This is the property and will not be modified.
	 * @param p_argument1
	 *            second to last argument.
	 * @param p_argument2
	 *            last argument.
	 * @return true If the Property exists, false otherwise.
	 */
	public static synchronized boolean has(String p_property, String p_argument1, int p_argument2)
	{
		final String V_key = MessageFormat.format(p_property, p_argument1, String.valueOf(p_argument2));
		return V_configProperties.containsKey(V_key);
	}

	/**
	 * Returns the value of the parameter or the default value.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_default
	 *            Value that is returned, if p_property is not found.
	 * @return Value of property or p_default, if p_property is not set.
	 */
	public static synchronized String get(String p_property, String p_default)
	{
		return V_configProperties.getProperty(p_property, p_default);
	}

	/**
	 * Returns the value of the parameter. It is recommended not to use this
	 * method since default values are not available. However there are
	 * properties which have no default values and it is good to have this
	 * method.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @return Value of property or "" if p_property is not set.
	 */
	public static synchronized String get(String p_property)
	{
		String V_property = V_configProperties.getProperty(p_property);
		return V_property != null ? V_property : "";
	}

	/**
	 * Returns the parametrized value of the parameter or the default value. The
	 * parameter contains one place holder ("{0}") for the first argument.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_argument1
	 *            Value which will replace "{0}".
	 * @param p_default
	 *            Value that is returned, if p_property + p_argument1 is not
	 *            found.
	 * @return Value of property or p_default, if p_property is not set.
	 */
	public static synchronized String get(String p_property, int p_argument1, String p_default)
	{
		String V_property = MessageFormat.format(p_property, String.valueOf(p_argument1));
		return V_configProperties.getProperty(V_property, p_default);
	}

	/**
	 * Returns the parametrized value of the parameter or the default value. The
	 * parameter contains one place holder ("{0}") for the first argument.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_argument1
	 *            Value which will replace "{0}".
	 * @return Value of property, or null this property wasn't found.
	 */
	public static synchronized String get(String p_property, int p_argument1)
	{
		String V_property = MessageFormat.format(p_property, String.valueOf(p_argument1));
		return V_configProperties.getProperty(V_property);
	}

	/**
	 * Returns the parametrized value of the parameter. The parameter contains
	 * two place holders ("{0}", "{1}") for the two arguments.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_argument1
	 *            Value which will replace "{0}".
	 * @param p_argument2
	 *            Value which will replace "{1}".
	 * @return Value of property or null if p_property is not set.
	 */
	public static synchronized String get(String p_property, String p_argument1, int p_argument2)
	{
		String V_property = MessageFormat.format(p_property, p_argument1, String.valueOf(p_argument2));
		return V_configProperties.getProperty(V_property);
	}

	/**
	 * Returns the value of the parameter or the default value.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_default
	 *            Value that is returned, if p_property is not found.
	 * @return Value of property or p_default, if p_property is not set.
	 */
	public static synchronized Boolean getBool(String p_property, Boolean p_default)
	{
		if (V_configProperties.getProperty(p_property) != null)
		{
			if (V_configProperties.getProperty(p_property).startsWith("false") | V_configProperties.getProperty(p_property).startsWith("true"))
			{
				return Boolean.valueOf(V_configProperties.getProperty(p_property));
			}
			else
			{
				return p_default;
			}
		}
		else
		{
			return p_default;
		}
	}

	/**
	 * Returns the value of the parameter or the default value.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @return Value of property or false if p_property cannot be parsed to
	 *         boolean value.
	 */
	public static synchronized Boolean getBool(String p_property)
	{
		return getBool(p_property, false);
	}

	/**
	 * Returns the value of the parameter or the default value.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_default
	 *            Value that is returned, if p_property is not found.
	 * @return Value of property or p_default, if p_property is not set.
	 * @throws NumberFormatException
	 *             if p_property value cannot be parsed to number.
	 */
	public static int getInt(String p_property, int p_default)
	{
		if (V_configProperties.getProperty(p_property) != null)
		{
			return Integer.parseInt(V_configProperties.getProperty(p_property));
		}
		else
		{
			return p_default;
		}
	}

	public static int getInt(String p_property, String p_argument1)
	{
		return Integer.parseInt(V_configProperties.getProperty(MessageFormat.format(p_property, p_argument1)));
	}

	public static int getInt(String p_property, int p_argument1, int p_default)
	{
		if (V_configProperties.getProperty(MessageFormat.format(p_property, String.valueOf(p_argument1))) != null)
		{
			return Integer.parseInt(V_configProperties.getProperty(MessageFormat.format(p_property, String.valueOf(p_argument1))));
		}
		else
		{
			return p_default;
		}
	}

	/**
	 * Returns the parametrized value of the parameter.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be retrieved.
	 * @param p_argument1
	 *            First value which will replace "{0}".
	 * @param p_argument2
	 *            Second value which will replace "{1}".
	 * @return Value of property.
	 * @exception NumberFormatException
	 *                When p_property not found or could not be parsed.
	 */
	public static synchronized int getInt(String p_property, String p_argument1, int p_argument2)
	{
		return Integer.parseInt(V_configProperties.getProperty(MessageFormat.format(p_property, p_argument1, String.valueOf(p_argument2))));
	}

	/**
	 * A property is changed or added.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be set.
	 * @param p_value
	 *            New value of property.
	 */
	public static synchronized void addOrReplaceConfig(String p_property, String p_value)
	{
		V_configProperties.remove(p_property);
		V_configProperties.put(p_property, p_value);
	}

	/**
	 * A property is changed or added.
	 *
	 * @param p_property
	 *            Name of the property whose value shall be set.
	 * @param p_value
	 *            New value of property.
	 */
	public static synchronized void addOrReplaceConfig(String p_property, int p_value)
	{
		V_configProperties.remove(p_property);
		V_configProperties.put(p_property, String.valueOf(p_value));
	}

}
