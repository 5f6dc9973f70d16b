/*
 * Models the device-inclusion-accept frame, which carries a header plus a fixed 44-byte payload of
 * key material and addressing data. The payload is held as separate fields rather than raw bytes.
 * parsePayload splits incoming bytes into those fields, and generatePayload reassembles them in
 * the same order after checking each length. getPayload, setPayload and getRawFrameData all route
 * through these two methods, so both must keep the same layout: mode 1, nonceKS 4, oneTimeKeyMIC
 * 4, oneTimeKey 8, encryptedNetworkKey 16, newDeviceAddress 3, newMACSequenceNumber 4,
 * networkKeyMIC 4.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

public class DeviceInclusionAcceptFrame extends MacFrame {
  
  /**
   * Leaves every payload field null until setPayload is called; generating a payload before then
   * fails.
   */
  public DeviceInclusionAcceptFrame(NetworkManagementHeader header) {
    super(header);
  }

  /**
   * The header built here always has MAC security disabled. The networkKeyAuthentication argument
   * is stored in networkKeyMIC. Arrays are kept by reference and not length-checked until a
   * payload is generated.
   */
  public DeviceInclusionAcceptFrame(byte[] source, byte[] destination, InclusionKeyMode usedInclusionMode,
          byte[] nonceKS, byte[] oneTimeKeyMIC, byte[] oneTimeKey, byte[] encryptedNetworkKey, byte[] newDeviceAddress,
          byte[] newMACSequenceNumber, byte[] networkKeyAuthentication) {
    super(createDeviceInclusionAcceptHeader(source,destination));
    this.usedInclusionMode = usedInclusionMode;
    this.nonceKS = nonceKS;
    this.oneTimeKeyMIC = oneTimeKeyMIC;
    this.oneTimeKey = oneTimeKey;
    this.encryptedNetworkKey = encryptedNetworkKey;
    this.newDeviceAddress = newDeviceAddress;
    this.newMACSequenceNumber = newMACSequenceNumber;
    this.networkKeyMIC = networkKeyAuthentication;
  }
  
  private InclusionKeyMode usedInclusionMode;
  private byte[] nonceKS;
  private byte[] oneTimeKeyMIC;
  private byte[] oneTimeKey;
  private byte[] encryptedNetworkKey;
  private byte[] newDeviceAddress;
  private byte[] newMACSequenceNumber;
  private byte[] networkKeyMIC;

  public InclusionKeyMode getUsedInclusionMode() {
    return usedInclusionMode;
  }

  public void setUsedInclusionMode(InclusionKeyMode usedInclusionMode) {
    this.usedInclusionMode = usedInclusionMode;
  }

  /**
   * These accessors store and return the arrays themselves, so later changes by a caller show up
   * in the next generated payload.
   */
  public byte[] getNonceKS() {
    return nonceKS;
  }

  public void setNonceKS(byte[] nonceKS) {
    this.nonceKS = nonceKS;
  }

  public byte[] getOneTimeKeyMIC() {
    return oneTimeKeyMIC;
  }

  public void setOneTimeKeyMIC(byte[] oneTimeKeyMIC) {
    this.oneTimeKeyMIC = oneTimeKeyMIC;
  }

  public byte[] getOneTimeKey() {
    return oneTimeKey;
  }

  public void setOneTimeKey(byte[] oneTimeKey) {
    this.oneTimeKey = oneTimeKey;
  }

  public byte[] getEncryptedNetworkKey() {
    return encryptedNetworkKey;
  }

  public void setEncryptedNetworkKey(byte[] encryptedNetworkKey) {
    this.encryptedNetworkKey = encryptedNetworkKey;
  }

  public byte[] getNewDeviceAddress() {
    return newDeviceAddress;
  }

  public void setNewDeviceAddress(byte[] newDeviceAddress) {
    this.newDeviceAddress = newDeviceAddress;
  }

  public byte[] getNewMACSequenceNumber() {
    return newMACSequenceNumber;
  }

  public void setNewMACSequenceNumber(byte[] newMACSequenceNumber) {
    this.newMACSequenceNumber = newMACSequenceNumber;
  }

  public byte[] getNetworkKeyMIC() {
    return networkKeyMIC;
  }

  public void setNetworkKeyMIC(byte[] networkKeyMIC) {
    this.networkKeyMIC = networkKeyMIC;
  }
  
  /**
   * Rebuilt from the fields on every call, so it reflects any setter changes made since parsing.
   */
  @Override
  public byte[] getPayload() throws InvalidParameterLengthException {
    return this.generatePayload();
  }

  /**
   * Overwrites every payload field from the given bytes; the returned length is discarded.
   */
  @Override
  public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
    this.parsePayload(payload);
  }
  
  @Override
  public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
    // Header and Payload
    ByteBuffer bb = this.getHeader().getRawHeaderData();
    // The header buffer must have at least 44 bytes remaining, or ByteBuffer.put throws
    // BufferOverflowException. The buffer is returned unflipped, with its position after the
    // payload.
    byte[] payload = this.generatePayload();
    bb.put(payload);
    return bb;
  }
    
    @Override
    public String toString() {
        return String.format("DeviceInclusionAcceptFrame : %s",this.getHeader());
    }
    
    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT;
    }
    
    /**
     * Reads fields at fixed offsets 0, 1, 5, 9, 17, 33, 36 and 40. It returns 44 when all are
     * read, and bytes after offset 44 are ignored. An empty array fails at payload[0]. A 30-byte
     * array fails while reading encryptedNetworkKey. Fields read before a failure keep their new
     * values.
     */
    protected int parsePayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = 0;
        try {
            
            this.usedInclusionMode = InclusionKeyMode.getByValue(payload[index]);
            index++;

            this.nonceKS = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;

            this.oneTimeKeyMIC = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;

            this.oneTimeKey = ByteArrayUtils.readBytes(payload, index, 8);
            index += 8;

            this.encryptedNetworkKey = ByteArrayUtils.readBytes(payload, index, 16);
            index += 16;

            this.newDeviceAddress = ByteArrayUtils.readBytes(payload, index, 3);
            index += 3;

            this.newMACSequenceNumber = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;

            this.networkKeyMIC = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;

            return index;
        }
        catch (IndexOutOfBoundsException ex) {
            // Turns any IndexOutOfBoundsException from a short payload into a length error.
            throw new InvalidParameterLengthException("DeviceInclusionAccept has invalid payload length",ex);
        }
    }
    
    protected byte[] generatePayload() throws InvalidParameterLengthException {
        // Capacity is exactly 1+4+4+8+16+3+4+4 = 44, the same total that parsePayload consumes.
        ByteBuffer bb = ByteBuffer.allocate(44);
        
        // usedInclusionMode
        bb.put(this.usedInclusionMode.getValue());
        
        // Each field is validated before it is written. A wrong length stops generation with the
        // earlier fields already written. A null usedInclusionMode throws NullPointerException one
        // step earlier.
        ByteArrayUtils.validateParameterLength(this.nonceKS,4,"nonceKS");
        bb.put(this.nonceKS);
        
        ByteArrayUtils.validateParameterLength(this.oneTimeKeyMIC,4,"oneTimeKeyMIC");
        bb.put(this.oneTimeKeyMIC);
        
        ByteArrayUtils.validateParameterLength(this.oneTimeKey,8,"oneTimeKey");
        bb.put(this.oneTimeKey);
        
        ByteArrayUtils.validateParameterLength(this.encryptedNetworkKey,16,"encryptedNetworkKey");
        bb.put(this.encryptedNetworkKey);
        
        ByteArrayUtils.validateParameterLength(this.newDeviceAddress,3,"newDeviceAddress");
        bb.put(this.newDeviceAddress);
        
        // Error messages name these two fields newDeviceSecuritySequence and
        // networkKeyAuthentication, not their field names.
        ByteArrayUtils.validateParameterLength(this.newMACSequenceNumber,4,"newDeviceSecuritySequence");
        bb.put(newMACSequenceNumber);
        
        ByteArrayUtils.validateParameterLength(this.networkKeyMIC,4,"networkKeyAuthentication");
        bb.put(networkKeyMIC);
        
        // The buffer is full at this point, with all 44 bytes written.
        return ByteArrayUtils.getUsedData(bb);
    }

  private static NetworkManagementHeader createDeviceInclusionAcceptHeader(byte[] source, byte[] destination) {
    NetworkManagementHeader header = new NetworkManagementHeader(source,destination);
    // Security is always disabled here, unlike the exclusion frames, which take a security control
    // from the caller.
    header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
    header.setIpAddressExtensionControl(IPAddressExtensionControl.SINGLE_HOP);
    header.setLocalHopLimit((byte) 7);
    header.setMacFragmentationControl(false);
    header.setHomeMaticIPVersion((byte) 8);
    header.setMacQoSLow(false);
    header.setFrameType(NetworkManagementFrameType.DEVICE_INCLUSION_ACCEPT);
    return header;
  }
    
}
