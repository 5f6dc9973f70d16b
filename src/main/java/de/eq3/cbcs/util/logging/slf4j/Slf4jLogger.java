/*
 * Adapts an slf4j logger to the IEQ3Logger interface by passing each call unchanged to the slf4j
 * method of the same name. For each of the five levels there is a level check and three ways to
 * log: a plain message, a format with arguments, or a message with a throwable. It holds no state
 * of its own beyond the wrapped logger.
 */
package de.eq3.cbcs.util.logging.slf4j;

import org.slf4j.Logger;

import de.eq3.cbcs.util.IEQ3Logger;

/**
 * An slf4j logger behind the {@link IEQ3Logger} facade.
 */
public class Slf4jLogger implements IEQ3Logger {

	/**
	 * Set once at construction; every method reads only this logger.
	 */
	private final Logger logger;

	/**
	 * Package-private, so instances are made inside this package; Slf4jLoggerFactory.getLogger
	 * creates them.
	 */
	Slf4jLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Callers can test a level before building a costly message, so the work is skipped when that
	 * level is off.
	 */
	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	@Override
	public void trace(String message) {
		logger.trace(message);
	}

	/**
	 * The format uses slf4j {} placeholders, filled in order from the arguments; slf4j treats a
	 * Throwable passed as the last argument as the exception to log.
	 */
	@Override
	public void trace(String format, Object... arguments) {
		logger.trace(format, arguments);
	}

	@Override
	public void trace(String message, Throwable t) {
		logger.trace(message, t);
	}

	@Override
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public void debug(String format, Object... arguments) {
		logger.debug(format, arguments);
	}

	@Override
	public void debug(String message, Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public void info(String message) {
		logger.info(message);
	}

	@Override
	public void info(String format, Object... arguments) {
		logger.info(format, arguments);
	}

	@Override
	public void info(String message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void warn(String message) {
		logger.warn(message);
	}

	@Override
	public void warn(String format, Object... arguments) {
		logger.warn(format, arguments);
	}

	@Override
	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void error(String message) {
		logger.error(message);
	}

	@Override
	public void error(String format, Object... arguments) {
		logger.error(format, arguments);
	}

	@Override
	public void error(String message, Throwable t) {
		logger.error(message, t);
	}
}
