/*
 * Checks the file-system firmware loader verticle. It is deployed with a temporary directory as
 * its "directory" config and receives a LOAD_ALL command. The test expects the loader to read the
 * image files in that directory and its subdirectories, keep the newest image per device-type key
 * in a shared map, and then send a check-all-devices command to the update subsystem.
 */
package de.eq3.cbcs.server.core.otau.util;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareLoaderFileSystemTest {

	private static final int PSM = 0x0106;
	private static final int WTH = 0x0102;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates missing parent directories, so paths such as sub/b.efw land in a subdirectory.
	 */
	private void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** LOAD_ALL scans the directory and its subdirectories and keeps the newest image of each device type. */
	@Test
	public void loadAllKeepsTheNewestImageOfEachDeviceType() throws Exception {
		// Versions 1.2.0 and 1.9.9 for PSM compete with 1.10.0 for PSM and WTH. The expected
		// winner 1.10.0 requires a numeric comparison, because "1.10.0" sorts before "1.9.9" as
		// text.
		write("a.efw", Firmwares.image(1, 2, 0, PSM).encode());
		write("sub/b.efw", Firmwares.image(1, 10, 0, PSM, WTH).encode());
		write("c.efw", Firmwares.image(1, 9, 9, PSM).encode());
		// Not an image. It must not add an entry or stop the others from loading.
		write("broken.efw", "no image");
		Vertx vertx = Vertx.vertx();
		try {
			BlockingQueue<JsonObject> commands = new LinkedBlockingQueue<>();
			// Registered before deployment, so the CHECK_ALL_DEVICES command cannot be missed.
			vertx.eventBus().<JsonObject> consumer("firmware.update.subsystem.command", message -> commands.add(message.body()));
			CompletableFuture<String> deployed = new CompletableFuture<>();
			vertx.deployVerticle(new FirmwareLoaderFileSystem(),
					new DeploymentOptions().setConfig(new JsonObject().put("directory", folder.getRoot().getPath())),
					result -> deployed.complete(result.result()));
			deployed.get(5, TimeUnit.SECONDS);

			// as CommonSubcommandHandler.handleFirmwareUpdateLoadAll sends it
			vertx.eventBus().publish("firmware.update.loader.command",
					new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
			OTAUBaseCommandDTO check = new OTAUBaseCommandDTO();
			check.init(commands.poll(5, TimeUnit.SECONDS));
			assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, check.getCommandType());

			LocalMap<DeviceTypeMapKey, FirmwareImage> images = vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
			// Two keys, both filled from sub/b.efw because it carries the newest version for PSM
			// and the only one for WTH.
			assertEquals(2, images.size());
			assertEquals("1.10.0", images.get(new DeviceTypeMapKey(1, PSM)).getVersion().toString());
			assertEquals("1.10.0", images.get(new DeviceTypeMapKey(1, WTH)).getVersion().toString());
			assertEquals(Firmwares.SIZE, images.get(new DeviceTypeMapKey(1, WTH)).getFirmwareSize());
		} finally {
			vertx.close();
		}
	}
}
