package de.eq3.cbcs.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Logger factory, having the possibility to create IMarker objects for
 * logging purposes.
 */

public class EQ3LoggerFactory {

	/**
	 * The default logging factory
	 */
	public static final String DEFAULT_LOGGING_FACTORY = "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory";

	private static Integer LockObject = new Integer(1);

	private static Class<?> loggingFactory = null;

	/**
	 * Get a logger for a given class.
	 * 
	 * @param clazz
	 *            the class to which the logger should be bound.
	 * @return a new logger
	 */
	public static IEQ3Logger getLogger(Class<?> clazz) {
		Method getLoggerMethod = null;
		IEQ3Logger logger = null;

		try {
			if (null == loggingFactory) {
				synchronized (LockObject) {
					if (null == loggingFactory) {
						loggingFactory = clazz
							.getClassLoader()
							.loadClass(
								"de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
					}
				}
			}
			getLoggerMethod = loggingFactory.getDeclaredMethod("getLogger",
				Class.class);
			logger = (IEQ3Logger) getLoggerMethod.invoke(loggingFactory, clazz);

		} catch (ClassNotFoundException e) {
			throw new NestableRuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new NestableRuntimeException(e);
		} catch (SecurityException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new NestableRuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new NestableRuntimeException(e);
		}
		return logger;
	}

	/**
	 * Get a marker for a given name.
	 * 
	 * @param markerName
	 *            the marker's name
	 * @return a new marker
	 */
	public static IMarker getMarker(String markerName) {
		Method getMarkerMethod = null;
		IMarker marker = null;

		try {

			if (null == loggingFactory) {
				synchronized (LockObject) {
					if (null == loggingFactory) {
						loggingFactory = EQ3LoggerFactory.class
							.getClassLoader()
							.loadClass(
								"de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
					}
				}
			}
			getMarkerMethod = loggingFactory.getDeclaredMethod("getMarker",
				String.class);
			marker = (IMarker) getMarkerMethod.invoke(loggingFactory, markerName);

		} catch (ClassNotFoundException e) {
			throw new NestableRuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new NestableRuntimeException(e);
		} catch (SecurityException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new NestableRuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new NestableRuntimeException(e);
		}

		return marker;
	}

	private EQ3LoggerFactory() {
		// Just prevents from instantiating
	}

	/**
	 * Set the logging factory. By default
	 * "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory" is used.
	 * 
	 * @param loggingFactory
	 *            the implementation's class name
	 * @throws ClassNotFoundException
	 *             when the implementation's class could not be found
	 */
	public static void setLoggingFactory(String loggingFactory)
		throws ClassNotFoundException {
		EQ3LoggerFactory.loggingFactory = EQ3LoggerFactory.class.getClassLoader()
			.loadClass(loggingFactory);
	}

	/**
	 * Reconfigures the logger implementation.
	 * 
	 * @param loggerConfigurationFilePath
	 *            The implementation's configuration file path.
	 */
	public static void reconfigureLogger(String loggerConfigurationFilePath) {
		Method reconfigureLogger;

		try {
			if (null == loggingFactory) {
				synchronized (LockObject) {
					if (null == loggingFactory) {
						loggingFactory = EQ3LoggerFactory.class
							.getClassLoader()
							.loadClass(
								"de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
					}
				}
			}

			reconfigureLogger = loggingFactory.getDeclaredMethod(
				"reconfigureLogger", String.class);
			reconfigureLogger.invoke(
				loggingFactory,
				loggerConfigurationFilePath);
		} catch (ClassNotFoundException e) {
			throw new NestableRuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new NestableRuntimeException(e);
		} catch (SecurityException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new NestableRuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new NestableRuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new NestableRuntimeException(e);
		}

	}

	/**
	 * Watches the configuration file and reconfigures the logger whenever it
	 * is modified.
	 * <p>
	 * This method blocks until the watch key becomes invalid or the thread is
	 * interrupted.
	 * </p>
	 * 
	 * @param loggerConfigurationFilePath
	 *            The points to the configuration file
	 * @throws IOException
	 *             in case of any errors
	 */
	public static void checkConfigurationFileForChanges(
		String loggerConfigurationFilePath) throws IOException {
		if (loggerConfigurationFilePath != null) {
			if (!(new File(loggerConfigurationFilePath)).exists()) {
				return;
			}

			final WatchService watchService = FileSystems.getDefault()
				.newWatchService();

			try {
				Path path = Paths.get(loggerConfigurationFilePath).toAbsolutePath().getParent();
				final String logFileName = Paths.get(loggerConfigurationFilePath)
					.getFileName().toString();

				// We observe the file's directory for changes...
				path.register(watchService,
					StandardWatchEventKinds.ENTRY_MODIFY);

				boolean valid;
				do {

					WatchKey watchKey;
					try {
						watchKey = watchService.take();
					} catch (InterruptedException ex) {
						// When interrupted, just return without doing anything.
						return;
					}

					for (WatchEvent<?> event : watchKey.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						@SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>) event;
						Path fileName = ev.context();

						System.out.println(kind.name() + ": " + fileName);

						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY
							&& logFileName.equals(fileName.toString())) {

							EQ3LoggerFactory
								.reconfigureLogger(loggerConfigurationFilePath);
						}
					}
					valid = watchKey.reset();
				} while (valid);
			} finally {
				watchService.close();
			}
		}
	}

	public static String TINYLOG_LOGGING_FACTORY = "de.eq3.cbcs.util.logging.tinylog.TinyLogLoggerFactory";
}
