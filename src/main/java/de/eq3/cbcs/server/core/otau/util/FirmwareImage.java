/*
 * Reads one encrypted firmware file, given as a file path or as JSON text in a record, and keeps
 * its payload in memory for chunked transfer. Both constructors parse the JSON into an
 * EncryptedFirmware, keep its firmware MAC, derive one DeviceTypeMapKey per listed device type ID
 * (all sharing the file's manufacturer code), build the version, and only then flatten the pages
 * into one buffer. Callers then read the payload in pieces through getImageChunk. It implements
 * Vert.x Shareable so instances can be stored as values in a LocalMap.
 */
package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.firmware.common.EncryptedFirmware;
import de.eq3.cbcs.firmware.common.FirmwarePage;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FirmwareImage implements Shareable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareImage.class);

    /**
     * Upper bound on a chunk; e.g. with a 70-byte image, offsets 0 and 30 give 30 bytes each and
     * offset 60 gives the last 10.
     */
    private static final int CHUNK_SIZE = 30;
    
    private final FirmwareVersion version;

    private final ArrayList<DeviceTypeMapKey> deviceTypes;

    private String imagePath;

    /**
     * contains the data of every firmware page, each followed by its page mac,
     * without the firmware header
     */
    ByteBuffer image;

    /**
     * Kept from the parsed file; loadImage refreshes only the buffer, not this value.
     */
    byte[] firmwareMac;
    
    public FirmwareImage(String imagePath) throws Exception {
        deviceTypes = new ArrayList<>();
        this.imagePath = imagePath;
        EncryptedFirmware encryptedImage = loadJsonfile();
        firmwareMac = encryptedImage.getFirmwareMAC();
        for (int deviceTypeId : encryptedImage.getDeviceTypeIDs()) {
            deviceTypes.add(new DeviceTypeMapKey(encryptedImage.getManufacturerCode(), deviceTypeId));
        }
        version = new FirmwareVersion(encryptedImage.getVersionMajor(), encryptedImage.getVersionMinor(), encryptedImage.getVersionPatch());
        load(encryptedImage);
    }

    /**
     * Expects the record's "image" field to hold the whole firmware JSON as text; imagePath is not
     * set here.
     */
    public FirmwareImage(JsonObject firmwareImageRecord) throws Exception {
        deviceTypes = new ArrayList<>();
        EncryptedFirmware encryptedImage = load(firmwareImageRecord.getString("image"));
        firmwareMac = encryptedImage.getFirmwareMAC();
        for (int deviceTypeId : encryptedImage.getDeviceTypeIDs()) {
            deviceTypes.add(new DeviceTypeMapKey(encryptedImage.getManufacturerCode(), deviceTypeId));
        }
        version = new FirmwareVersion(encryptedImage.getVersionMajor(), encryptedImage.getVersionMinor(), encryptedImage.getVersionPatch());
        load(encryptedImage);
    }

    /**
     * Two passes: the first sums page data and MAC lengths so the buffer is allocated at exactly
     * the needed size, the second copies each page's data followed by its MAC. The buffer is left
     * positioned at its end; readers set the position themselves.
     */
    private void load(EncryptedFirmware encryptedImage) {
        int bufferSize = 0;
        for (int i=0; i<encryptedImage.getFirmwarePages().length; i++) {
            FirmwarePage page = encryptedImage.getFirmwarePages()[i];
            bufferSize += page.getPageData().length;
            bufferSize += page.getPageMAC().length;
        }
        image = ByteBuffer.allocate(bufferSize);

        for (int i=0; i<encryptedImage.getFirmwarePages().length; i++) {
            FirmwarePage page = encryptedImage.getFirmwarePages()[i];
            image.put(page.getPageData());
            image.put(page.getPageMAC());
        }
    }

    private EncryptedFirmware load(String firmwareImage) throws IOException, InvalidParameterLengthException {
        Reader reader = new StringReader(firmwareImage);
        return performRead(reader);
    }

    private EncryptedFirmware loadJsonfile() throws IOException, InvalidParameterLengthException {
        File firmwareFile = new File(imagePath);
        FileReader reader = new FileReader(firmwareFile);
        return performRead(reader);
    }

    /**
     * Lines are joined without separators, which keeps valid JSON parseable since line breaks
     * there are only whitespace; the reader is closed once the end is reached.
     */
    private EncryptedFirmware performRead(Reader reader) throws IOException, InvalidParameterLengthException {
        BufferedReader br = new BufferedReader(reader);
        String jsonString = "";
        String temp;
        do {
            temp = br.readLine();
            if (temp != null) {
                jsonString = jsonString + temp;
            }
        } while (temp != null);
        br.close();
        JsonObject jsonFirmware = new JsonObject(jsonString);
        EncryptedFirmware encryptedImage = new EncryptedFirmware(jsonFirmware);
        return encryptedImage;
    }

    /**
     * Load JsionFirmware from json file.
     */
    public boolean loadImage() {
        // On a parse or read failure nothing is assigned, so the previously loaded buffer stays in
        // use and false is returned.
        boolean retVal = false;
        try {
            EncryptedFirmware encryptedImage = loadJsonfile();
            load(encryptedImage);
            retVal = true;
        } catch (InvalidParameterLengthException e) {
            logger.warn("unable to load firmware update file: " + imagePath, e);
        } catch (IOException e) {
            logger.warn("IOException while closing firmware update file: " + imagePath, e);
        }
        return retVal;
    }

    /**
     * @param imageAddress offset into image
     */
    public byte[] getImageChunk(int imageAddress) {
        // Each call moves the buffer's single shared position, so calls on one instance must not
        // interleave. An offset equal to the buffer size yields an empty array; a larger one makes
        // position() throw.
        byte[] imageChunk = new byte[CHUNK_SIZE];
        image.position(imageAddress);
        if (image.capacity() - image.position() >= CHUNK_SIZE) {
            image.get(imageChunk, 0, CHUNK_SIZE);
        } else {
            imageChunk = new byte[image.capacity() - image.position()];
            image.get(imageChunk, 0, image.capacity() - image.position());
        }
        return imageChunk;
    }

    public List<DeviceTypeMapKey> getDeviceTypes() {
        return deviceTypes;
    }

    public FirmwareVersion getVersion() {
        return version;
    }

    /**
     * Counts page data plus page MACs, the same figure as getFirmwareSize.
     */
    public int getImageDataSize() {
        return image.capacity();
    }

    public int getFirmwareSize() {
        return image.capacity();
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public byte[] getFirmwareMac() {
        return firmwareMac;
    }
}
