/*
 * Checks that AbstractServer.initialize sets up logging from the Log keys in ServiceProperties.
 * With the default factory and a log4j2 file pointing at a temporary log, a debug line written
 * afterwards must reach that file. An unknown factory class name must raise
 * ClassNotFoundException. After each test the default factory is restored, so a changed factory
 * does not carry over to later tests.
 */
package de.eq3.cbcs.server.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

public class AbstractServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetFactory() throws Exception {
		EQ3LoggerFactory.setLoggingFactory(EQ3LoggerFactory.DEFAULT_LOGGING_FACTORY);
	}

	@Test
	public void initializeReconfiguresTheLoggerFromTheLogKeys() throws Exception {
		// The logger is obtained before initialize, so the test passes only if the reconfiguration
		// also reaches loggers handed out earlier.
		IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractServerTest.class);
		assertNotNull(EQ3LoggerFactory.getMarker("TRANSACTION"));

		File logFile = new File(folder.getRoot(), "server.log");
		File config = folder.newFile("log4j2.xml");
		// A minimal configuration: one file appender with the pattern "%p %m%n" and a root level
		// of debug, so each line is the level, a space and the formatted message.
		Files.write(config.toPath(), ("<Configuration><Appenders><File name=\"file\" fileName=\"" + logFile.getPath()
			+ "\"><PatternLayout pattern=\"%p %m%n\"/></File></Appenders><Loggers><Root level=\"debug\">"
			+ "<AppenderRef ref=\"file\"/></Root></Loggers></Configuration>").getBytes());
		Properties properties = new Properties();
		properties.setProperty("Log.Factory", EQ3LoggerFactory.DEFAULT_LOGGING_FACTORY);
		properties.setProperty("Log.Log4j2.Configfile", config.getPath());
		ServiceProperties.init(properties);

		new AbstractServer() {
		}.initialize();
		// The {} placeholder is filled with the argument, which gives the line that is checked
		// below.
		logger.debug("device {} included", "3014F711A0000000000001");

		String written = new String(Files.readAllBytes(logFile.toPath()));
		assertTrue(written, written.contains("DEBUG device 3014F711A0000000000001 included"));
	}

	@Test(expected = ClassNotFoundException.class)
	public void initializeRejectsAnUnknownLoggingFactory() throws Exception {
		Properties properties = new Properties();
		// initialize must fail with ClassNotFoundException for this factory name instead of
		// carrying on with another factory.
		properties.setProperty("Log.Factory", "de.eq3.cbcs.util.logging.none.NoLoggerFactory");
		ServiceProperties.init(properties);
		new AbstractServer() {
		}.initialize();
	}
}
