package de.eq3.cbcs.util.logging.slf4j;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.IMarker;

/**
 * Logging factory on slf4j, loaded by name through
 * {@link de.eq3.cbcs.util.EQ3LoggerFactory}. slf4j is bound to Log4j 2, which
 * is reconfigured from a Log4j 2 configuration file.
 */
public class Slf4jLoggerFactory {

	private Slf4jLoggerFactory() {
		// static methods only
	}

	public static IEQ3Logger getLogger(Class<?> clazz) {
		return new Slf4jLogger(LoggerFactory.getLogger(clazz));
	}

	public static IMarker getMarker(String markerName) {
		return new Slf4jMarker(MarkerFactory.getMarker(markerName));
	}

	public static void reconfigureLogger(String loggerConfigurationFilePath) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.setConfigLocation(new File(loggerConfigurationFilePath).toURI());
	}

	/** @return the name of the root logger's level (ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF) */
	public static String getRootLevel() {
		return LogManager.getRootLogger().getLevel().name();
	}

	public static void setRootLevel(String level) {
		Configurator.setRootLevel(Level.valueOf(level));
	}
}
