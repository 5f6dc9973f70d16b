/*
 * Holds one firmware page's data bytes and its MAC, and converts them to and from a JsonObject
 * entry of the "firmware" array. The JSON constructor decodes "data" with the MIME Base64 decoder,
 * which tolerates line breaks, and reads "mac" via getBinary. getSerializedData stores both arrays
 * as bytes, which JsonObject encodes as Base64, so the output reads back through the same
 * constructor.
 */
package de.eq3.cbcs.firmware.common;

import io.vertx.core.json.JsonObject;

import java.util.Base64;

public class FirmwarePage {
  
  // constants------------------------------------------------------------------
  private static final String JSON_KEY_PAGE = "data";
  private static final String JSON_KEY_MAC  = "mac";

  
  // members--------------------------------------------------------------------
  private final byte[] pageData;
  private final byte[] pageMAC;
  
  
  // constructor----------------------------------------------------------------
  public FirmwarePage(byte[] pageData, byte[] pageMAC) {
    this.pageData = pageData;
    this.pageMAC  = pageMAC;
  }
  public FirmwarePage(JsonObject serializedData, int formatVersion) {
    // A missing "data" key passes null to decode, which throws a NullPointerException.
    pageData = Base64.getMimeDecoder().decode(serializedData.getString(JSON_KEY_PAGE));
    pageMAC  = serializedData.getBinary(JSON_KEY_MAC);
  }

  
  // public methods-------------------------------------------------------------
  public byte[] getPageData() {
    return pageData;
  }
  public byte[] getPageMAC() {
    return pageMAC;
  }
  public JsonObject getSerializedData(int formatVersion) {
    JsonObject serializedData = new JsonObject();
    serializedData.put(JSON_KEY_PAGE, pageData);
    serializedData.put(JSON_KEY_MAC, pageMAC);
    return serializedData;
  }
  
}
