/*
 * Vert.x verticle that scans a configured directory tree for firmware files and publishes the
 * newest image per device type in a shared LocalMap. It reads the directory from its config and
 * opens the map in start(), so commands are only handled correctly after start has run. Commands
 * arrive on the "firmware.update.loader.command" address: a full reload clears and rebuilds the
 * map, a per-type reload only refreshes entries for that key. After either rebuild it sends a
 * command to "firmware.update.subsystem.command" asking for the affected devices to be checked.
 */
package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * This class loads all firmware images from a directory.<br>
 * Found firmware images will be checked for usability and loaded into
 * a {@link LocalMap} from the vertx api.<br>
 * The directory is defined in the configuration file
 * <br><br>
 *
 */
@WaitForCondition("persistent.data.loaded")
public class FirmwareLoaderFileSystem extends AbstractVerticle implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareLoaderFileSystem.class);

    /**
     * Keyed by device type; one image listing several types is stored under each of its keys.
     */
    private LocalMap<DeviceTypeMapKey, FirmwareImage> firmwareMap;
    
    private String firmwareDirectory;
    
    @Override
    public void start() throws Exception {
        super.start();

        EventBus eventBus = vertx.eventBus();
        eventBus.consumer("firmware.update.loader.command", this);

        // A missing or empty value only logs a warning; buildFirmwareMap then returns without
        // loading anything.
        firmwareDirectory = vertx.getOrCreateContext().config().getString("directory");
        if ((firmwareDirectory == null) || (firmwareDirectory.length() < 1)) {
            logger.warn("SYSTEM: Firmware update directory missing in config file");
        } else {
            logger.info("SYSTEM: Firmware update directory is set to {}", firmwareDirectory);
        }
        // Vert.x hands back the same map for this name to every verticle in the instance, which is
        // how loaded images reach other components.
        firmwareMap = vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
    }

    /**
     * Walks subdirectories recursively, collecting regular files whose name ends in "efw"; no dot
     * is required before the suffix.
     */
    private void listFirmwareFiles(File directory, List<File> firmwareFiles) {

        File[] files = directory.listFiles();
        // not a directory or not readable
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith("efw")) {
                firmwareFiles.add(files[i]);
            } else if (files[i].isDirectory()) {
                listFirmwareFiles(files[i], firmwareFiles);
            }
        }
    }

    /**
     * A null key loads every device type; otherwise entries are touched only for the matching key.
     */
    private void buildFirmwareMap(DeviceTypeMapKey updateDeviceType) {
        
        if ((firmwareDirectory == null) || (firmwareDirectory.isEmpty())) {
            return;
        }
        File firmwareDir = new File(firmwareDirectory);
        if (!firmwareDir.exists()) {
            logger.warn("SYSTEM: Firmware update directory in config file is no valid directory: {}", firmwareDirectory);
            return;
        }
        List<File> files = new LinkedList<>();
        listFirmwareFiles(firmwareDir, files);

        for (File file : files) {
            try {
                logger.debug("SYSTEM: loading firmware image from file: {}", file.getName());
                FirmwareImage image = new FirmwareImage(file.getPath());
                for (DeviceTypeMapKey deviceType : image.getDeviceTypes()) {
                    if ((updateDeviceType != null) && !updateDeviceType.equals(deviceType)){
                        continue;
                    }
                    boolean addImage = true;
                    // An image replaces the stored one unless the stored version compares higher;
                    // e.g. stored 1.2.0 and file 1.1.0 keeps 1.2.0, while equal versions let the
                    // later-listed file win.
                    if (firmwareMap.get(deviceType) != null) {
                        FirmwareImage tempImage = firmwareMap.get(deviceType);
                        if (tempImage.getVersion().compareTo(image.getVersion()) > 0) {
                            addImage = false;
                        }
                    }
                    if (addImage) {
                        firmwareMap.put(deviceType, image);
                    }
                }
            } catch (Exception e) {
                logger.error("SYSTEM: loading of firmware image {} failed ({})", file.getPath(), e.getMessage());
            }
        }
    }

    @Override
    public void handle(Message<JsonObject> message) {

        FirmwareLoaderBaseCommandDTO commandDTO = new FirmwareLoaderBaseCommandDTO();
        commandDTO.init(message.body());

        switch (commandDTO.getCommandType()) {

        case FIRMWARE_UPDATE_COMMAND_LOAD_ALL : {
            // Clearing first drops types whose files are gone; the per-type branch does not clear,
            // so a stored image survives there unless a file of equal or higher version is found.
            firmwareMap.clear();
            buildFirmwareMap(null);
            OTAUBaseCommandDTO otauCommand = new OTAUBaseCommandDTO("Firmware.loader.file", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES);
            vertx.eventBus().send("firmware.update.subsystem.command", otauCommand.toJson());
        } break;

        case FIRMWARE_UPDATE_COMMAND_LOAD_TYPE : {
            FirmwareLoaderDeviceTypeCommandDTO devicetypeCommandDTO = new FirmwareLoaderDeviceTypeCommandDTO();
            devicetypeCommandDTO.init(message.body());
            buildFirmwareMap(devicetypeCommandDTO.getDeviceType());
            // Sent after the map is updated so the check sees the new images.
            OTAUDeviceTypeCommandDTO otauDevicetypeCommandDTO = new OTAUDeviceTypeCommandDTO("Firmware.loader.file", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, devicetypeCommandDTO.getDeviceType());
            vertx.eventBus().send("firmware.update.subsystem.command", otauDevicetypeCommandDTO.toJson());
        } break;

        // Other command types are ignored and send no follow-up.
        default :
            break;
        }
    }
}
