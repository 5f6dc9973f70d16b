/*
 * Checks that ChannelTypeDescription takes its configuration, state and link configuration
 * parameters and its link role from the definitions ChannelTypeReader loads into shared tables.
 * The shipped definitions are loaded once for the class. The test that reads from a temporary
 * folder loads the shipped definitions again afterwards.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsConfiguration;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsLinks;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsState;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelTypeDescriptionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadChannelTypes() {
		new ChannelTypeReader().loadChannelTypeDefinitions();
	}

	/**
	 * A null key list gives an empty set, so a channel type absent from a definitions map must
	 * have a description without parameters.
	 */
	private static Set<String> ids(List<ParameterMapKey> keys) {
		Set<String> ids = new HashSet<>();
		if (keys != null) {
			for (ParameterMapKey key : keys) {
				ids.add(key.getParameterID());
			}
		}
		return ids;
	}

	private static Set<String> names(Collection<? extends AbstractParameter> parameters) {
		Set<String> names = new HashSet<>();
		for (AbstractParameter parameter : parameters) {
			names.add(parameter.getName());
		}
		return names;
	}

	@Test
	public void everyShippedChannelTypeListsItsParameters() {
		Map<ChannelTypeMapKey, String> roles = ChannelTypeDefinitionsLinks.get().linkRoles();
		// The link roles map decides which channel types are checked, and 15 are shipped.
		assertEquals(15, roles.size());
		for (ChannelTypeMapKey key : roles.keySet()) {
			ChannelTypeDescription description = new ChannelTypeDescription(ChannelType.valueOf(key.getChannelTypeName()),
				key.getChannelTypeVersion());
			// Sets are compared, so order and duplicates do not matter; the key in the message
			// names the failing channel type.
			assertEquals(key.toString(), ids(ChannelTypeDefinitionsConfiguration.get().configurationParameter().get(key)),
				names(description.getConfigurationDescription().getParameters()));
			assertEquals(key.toString(), ids(ChannelTypeDefinitionsState.get().stateParameter().get(key)),
				names(description.getStateDescription().getParameters()));
			assertEquals(key.toString(), ids(ChannelTypeDefinitionsLinks.get().linkConfiguration().get(key)),
				names(description.getLinkConfigurationDescription().getParameters()));
			assertNotNull(description.getLinkRole());
		}
	}

	@Test
	public void switchReceiverAndKeyCanBeLinked() {
		ChannelTypeDescription receiver = new ChannelTypeDescription(ChannelType.SWITCH_VIRTUAL_RECEIVER, "1");
		ChannelTypeDescription key = new ChannelTypeDescription(ChannelType.KEY_TRANSCEIVER, "1");
		assertEquals(LinkRole.RECEIVER, receiver.getLinkRole());
		assertEquals(LinkRole.SENDER, key.getLinkRole());
		// Every link type of the key channel must also be a link type of the receiver.
		assertTrue(receiver.getLinkTypes().containsAll(key.getLinkTypes()));
		assertEquals("ON", receiver.getLinkConfigurationDescription().getParameter("SHORT_JUMP_TARGET").getDefaultValue());
		assertNotNull(key.getStateDescription().getParameter("PRESS_LONG"));
		// subtypes pick the variant: the smoke detector's maintenance channel reports every 21st cycle
		ChannelTypeDescription maintenance = new ChannelTypeDescription(ChannelType.MAINTENANCE_SD, "1");
		assertEquals(21, maintenance.getConfigurationDescription().getParameter("CYCLIC_INFO_MSG_DIS").getDefaultValue());
	}

	@Test
	public void channelTypeWithoutLinkSectionTakesPartInNoLink() throws Exception {
		// The definition has a state section and no link section.
		Files.write(folder.newFile("channel_type_test.xml").toPath(),
			"<channel type=\"MAINTENANCE\" typeversion=\"9\"><state><parameter>UNREACH</parameter></state></channel>".getBytes());
		try {
			new ChannelTypeReader(folder.getRoot().getPath()).loadChannelTypeDefinitions();
			ChannelTypeDescription description = new ChannelTypeDescription(ChannelType.MAINTENANCE, "9");
			assertEquals(LinkRole.NONE, description.getLinkRole());
			assertNotNull(description.getStateDescription().getParameter("UNREACH"));
		} finally {
			// Runs whether or not the assertions pass, so the shipped definitions are loaded
			// again.
			loadChannelTypes();
		}
	}
}
