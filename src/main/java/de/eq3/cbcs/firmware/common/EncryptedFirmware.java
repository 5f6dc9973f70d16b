/*
 * Holds a firmware image for a set of device types, made of header fields plus an ordered array of
 * pages, and converts it to and from a vert.x JsonObject. The JSON constructor reads the format
 * and version numbers as JSON integers, the MAC as binary, and the manufacturer code, device type
 * IDs, start page and size as strings parsed by ParsingUtils. Then it builds one FirmwarePage per
 * array element and passes formatVersion along. getSerializedData writes the same keys in reverse,
 * with the string fields produced by ParsingUtils.getHexStringWithPefix. Arrays are kept and
 * returned by reference, not copied.
 */
package de.eq3.cbcs.firmware.common;

import de.eq3.cbcs.firmware.common.intern.ParsingUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class EncryptedFirmware {
  
  public static final int FORMAT_VERSION = 1;

  private static final String JSON_KEY_FORMAT_VERSION     = "format";
  private static final String JSON_KEY_MANUFACTURER_CODE  = "manufacturercode";
  private static final String JSON_KEY_DEVICE_TYPE_IDS    = "devices";
  /**
   * Dotted keys are plain top-level JSON keys, not nested objects.
   */
  private static final String JSON_KEY_VERSION_MAJOR      = "version.major";
  private static final String JSON_KEY_VERSION_MINOR      = "version.minor";
  private static final String JSON_KEY_VERSION_PATCH      = "version.patch";
  private static final String JSON_KEY_START_PAGE         = "startpage";
  private static final String JSON_KEY_IMAGE_SIZE         = "size";
  private static final String JSON_KEY_FIRMWARE_MAC       = "mac";
  private static final String JSON_KEY_FIRMWARE           = "firmware";
  
  // members-------------------------------------------------------------------
  private final int formatVersion;
  private final int manufacturerCode;
  private final int[] deviceTypeIDs;
  private final int versionMajor;
  private final int versionMinor;  
  private final int versionPatch;
  private final int startPage;
  private final int imageSize;
  private final byte[] firmwareMAC;
  private final FirmwarePage[] firmwarePages;

  
  // constructor----------------------------------------------------------------
  public EncryptedFirmware(int formatVersion, int manufacturerCode, int[] deviceTypeIDs, 
      int versionMajor, int versionMinor, int versionPatch, int startPage, int imageSize,
      byte[] firmwareMAC, FirmwarePage[] firmwarePages) {   
    this.formatVersion = formatVersion;
    this.manufacturerCode = manufacturerCode;
    this.deviceTypeIDs = deviceTypeIDs;
    this.versionMajor = versionMajor;
    this.versionMinor = versionMinor;
    this.versionPatch = versionPatch;
    this.startPage = startPage;
    this.imageSize = imageSize;
    this.firmwareMAC = firmwareMAC;
    this.firmwarePages = firmwarePages;
  }
  /**
   * A missing integer key makes the unboxing of null throw a NullPointerException, and a missing
   * array key fails on size(); parse errors from ParsingUtils propagate as
   * InvalidParameterLengthException.
   */
  public EncryptedFirmware(JsonObject serializedData) throws InvalidParameterLengthException {
    formatVersion = serializedData.getInteger(JSON_KEY_FORMAT_VERSION);
    manufacturerCode = ParsingUtils.getIntegerValue(serializedData.getString(JSON_KEY_MANUFACTURER_CODE));
    JsonArray deviceTypeIDStrings = serializedData.getJsonArray(JSON_KEY_DEVICE_TYPE_IDS);
    deviceTypeIDs = new int[deviceTypeIDStrings.size()];
    for (int i=0; i<deviceTypeIDs.length; ++i) {
      deviceTypeIDs[i] = ParsingUtils.getIntegerValue(deviceTypeIDStrings.getString(i).toString());
    }
    versionMajor = serializedData.getInteger(JSON_KEY_VERSION_MAJOR);
    versionMinor = serializedData.getInteger(JSON_KEY_VERSION_MINOR);
    versionPatch = serializedData.getInteger(JSON_KEY_VERSION_PATCH);
    startPage = ParsingUtils.getIntegerValue(serializedData.getString(JSON_KEY_START_PAGE));
    imageSize = ParsingUtils.getIntegerValue(serializedData.getString(JSON_KEY_IMAGE_SIZE));
    // JsonObject.getBinary decodes the stored Base64 string into bytes.
    firmwareMAC = serializedData.getBinary(JSON_KEY_FIRMWARE_MAC);
    JsonArray pages = serializedData.getJsonArray(JSON_KEY_FIRMWARE);
    firmwarePages = new FirmwarePage[pages.size()];
    for (int i=0; i<firmwarePages.length; ++i) {
      JsonObject serializedPage = pages.getJsonObject(i);
      // Page order in the JSON array becomes the order of firmwarePages.
      firmwarePages[i] = new FirmwarePage(serializedPage, formatVersion);
    }
  }

  // public methods-------------------------------------------------------------
  public int getManufacturerCode() {
    return manufacturerCode;
  }
  public int[] getDeviceTypeIDs() {
    return deviceTypeIDs;
  }
  public int getVersionMajor() {
    return versionMajor;
  }
  public int getVersionMinor() {
    return versionMinor;
  }
  public int getVersionPatch() {
    return versionPatch;
  }
  public int getStartPage() {
    return startPage;
  }
  public int getImageSize() {
    return imageSize;
  }
  public byte[] getFirmwareMAC() {
    return firmwareMAC;
  }
  public FirmwarePage[] getFirmwarePages() {
    return firmwarePages;
  }
  
  public JsonObject getSerializedData() {

    JsonObject serializedData = new JsonObject();
    serializedData.put(JSON_KEY_FORMAT_VERSION, formatVersion);
    // Manufacturer code and start page are formatted with 16 passed to the helper, while device
    // type IDs and image size use 32.
    serializedData.put(JSON_KEY_MANUFACTURER_CODE, ParsingUtils.getHexStringWithPefix(manufacturerCode, 16));
    JsonArray deviceTypeIDStrings = new JsonArray();
    for (int i=0; i<deviceTypeIDs.length; ++i) {
      deviceTypeIDStrings.add(ParsingUtils.getHexStringWithPefix(deviceTypeIDs[i], 32));
    }
    serializedData.put(JSON_KEY_DEVICE_TYPE_IDS, deviceTypeIDStrings);
    serializedData.put(JSON_KEY_VERSION_MAJOR, versionMajor);
    serializedData.put(JSON_KEY_VERSION_MINOR, versionMinor);
    serializedData.put(JSON_KEY_VERSION_PATCH, versionPatch);
    serializedData.put(JSON_KEY_START_PAGE, ParsingUtils.getHexStringWithPefix(startPage, 16));
    serializedData.put(JSON_KEY_IMAGE_SIZE, ParsingUtils.getHexStringWithPefix(imageSize, 32));
    serializedData.put(JSON_KEY_FIRMWARE_MAC, firmwareMAC);
    JsonArray firmwareData = new JsonArray();
    for (int i=0; i<firmwarePages.length; ++i) {
      // Each page is serialized with this image's formatVersion, mirroring the constructor.
      firmwareData.add(firmwarePages[i].getSerializedData(formatVersion));
    } 
    serializedData.put(JSON_KEY_FIRMWARE, firmwareData);
    
    return serializedData;
  }
  
}
