/*
 * Loads a main properties file that includes one file which exists and one which does not, all
 * written to a temporary folder. It then checks the static lookups of ServiceProperties: plain and
 * defaulted strings, integers, booleans, a key built from a pattern, and a value replaced at
 * runtime.
 */
package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicePropertiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsMainAndIncludedFiles() throws Exception {
		File main = folder.newFile("server.properties");
		// missing.properties is never created, so init is expected to get past an include that
		// does not exist; extra.properties sets Name again.
		Files.write(main.toPath(), ("Config.Include=extra.properties;missing.properties\n"
			+ "Name=main\nPort=2010\nSecure=true\nBroken=yes\n").getBytes());
		Files.write(folder.newFile("extra.properties").toPath(), "Extra.Value=7\nName=extra\n".getBytes());

		ServiceProperties.init(main.getPath());

		// Config.Dir is expected to be the directory of the main file, here the temporary folder's
		// absolute path.
		assertEquals(folder.getRoot().getAbsolutePath(), ServiceProperties.get("Config.Dir"));
		// Name is main in the main file and extra in the included file, and the included value is
		// expected to win.
		assertEquals("extra", ServiceProperties.get("Name"));
		assertTrue(ServiceProperties.has("Extra.Value"));
		assertFalse(ServiceProperties.has("Unknown"));
		// A key that is absent reads as an empty string, not null.
		assertEquals("", ServiceProperties.get("Unknown"));
		assertEquals("fallback", ServiceProperties.get("Unknown", "fallback"));
		assertEquals(2010, ServiceProperties.getInt("Port", 1));
		assertEquals(1, ServiceProperties.getInt("Unknown", 1));
		// The key is a pattern: Extra.{0} with argument Value gives Extra.Value, which holds 7.
		assertEquals(7, ServiceProperties.getInt("Extra.{0}", "Value"));
		assertTrue(ServiceProperties.getBool("Secure"));
		// Broken holds yes rather than true or false; with default true the call must still return
		// true.
		assertTrue(ServiceProperties.getBool("Broken", true));
		assertFalse(ServiceProperties.getBool("Unknown"));
		// Replaces Port at runtime, so getInt must then see 2011 instead of the file's 2010.
		ServiceProperties.addOrReplaceConfig("Port", 2011);
		assertEquals(2011, ServiceProperties.getInt("Port", 1));
	}
}
