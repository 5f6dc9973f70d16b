/*
 * Wraps an slf4j logger named after the given class and passes one-argument debug, info and error
 * messages to it unchanged.
 */
package de.eq3.lib.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the CCU services, writing through slf4j.
 */
public class Eq3Logger {

	private final Logger logger;

	public Eq3Logger(Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	public void debug(String format, Object arg) {
		logger.debug(format, arg);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.error(message);
	}
}
