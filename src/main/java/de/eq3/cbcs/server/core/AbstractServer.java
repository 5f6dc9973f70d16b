/*
 * Prepares logging for a server before it runs. It reads optional Log.* service properties and,
 * for each one present, switches the logger factory or points Log4j or Log4j 2 at a config file.
 */
package de.eq3.cbcs.server.core;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.core.ServiceProperties;

public abstract class AbstractServer {

	/**
	 * Initialisiert die Umgebung der Server-Anwendung.
	 * <p>
	 * Konfiguriert das Logging-Verhalten
	 * 
	 * @throws ClassNotFoundException
	 */

	public void initialize() throws ClassNotFoundException {

		if (ServiceProperties.has("Log.Factory", 0)) {
			EQ3LoggerFactory.setLoggingFactory(ServiceProperties.get("Log.Factory"));
		}

		if (ServiceProperties.has("Log.Log4j.Configfile", 0)) {
			System.out.println("### Using Log4j");
			System.setProperty("log4j.configuration", ServiceProperties.get("Log.Log4j.Configfile"));
			EQ3LoggerFactory.reconfigureLogger(ServiceProperties.get("Log.Log4j.Configfile"));
		}

		// This is checked after the Log4j block, so if both config files are set, the Log4j 2
		// reconfiguration runs last. It also selects the asynchronous logger context.
		if (ServiceProperties.has("Log.Log4j2.Configfile", 0)) {
			System.out.println("### Using Log4j 2");
			System.setProperty("log4j.configurationFile", ServiceProperties.get("Log.Log4j2.Configfile"));
			System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
			EQ3LoggerFactory.reconfigureLogger(ServiceProperties.get("Log.Log4j2.Configfile"));
		}

	}

}
