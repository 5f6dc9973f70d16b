/*
 * Logging contract with the levels trace, debug, info, warn and error. Each level has an enabled
 * check and three logging forms: a plain message, a format with arguments, and a message with a
 * Throwable.
 */
package de.eq3.cbcs.util;

/**
 * Logger facade, handed out by {@link EQ3LoggerFactory#getLogger(Class)}. The
 * messages use the "{}" place holders of slf4j.
 */
public interface IEQ3Logger {

	/**
	 * Lets callers skip building costly log arguments when the level is off; the other isXEnabled
	 * checks work the same way for their levels.
	 */
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	void trace(String message);

	void trace(String format, Object... arguments);

	/**
	 * Java prefers this fixed-arity overload, so trace("failed {}", e), with e statically a
	 * Throwable, binds here, not to the format form.
	 */
	void trace(String message, Throwable t);

	void debug(String message);

	void debug(String format, Object... arguments);

	void debug(String message, Throwable t);

	void info(String message);

	void info(String format, Object... arguments);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String format, Object... arguments);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String format, Object... arguments);

	void error(String message, Throwable t);
}
