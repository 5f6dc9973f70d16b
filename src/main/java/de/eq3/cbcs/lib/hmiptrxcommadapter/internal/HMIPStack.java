package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.InclusionData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.OtauResponseEventArgs;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the HmIP stack on the transceiver module and provides all AP 
 * methods offered by the stack.
 * 
 */
public class HMIPStack extends SubSystem {

  // Private fields
  // =========================================================================
  private static IEQ3Logger logger = EQ3LoggerFactory
      .getLogger(HMIPStack.class);
  private Set<IProtocolFrameReceivedEventListener> protocolFrameListener = 
      new HashSet<IProtocolFrameReceivedEventListener>();
  private Set<IOtauResponseListener> otauResponseListener = 
      new HashSet<IOtauResponseListener>();

  // Constructors
  // =========================================================================
  public HMIPStack() {
    super((byte) 2);
  }

  // Overriden public methods
  // =========================================================================
  @Override
  public void handleMessage(ByteBuffer message, CommunicationData commData) {
    byte seuqenceNumber = message.get();
    switch (message.get()) {
      case HMIPStackCommand.RESPONSE:
        synchronized (responselistenerList) {
          if (responselistenerList.size() > 0) {
            HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(
                commData.getAccessPointId(), commData.getTransactionID());
            if (seuqenceNumber == commData.getSequenceCounter(this)
                .getCounter()) {
              if (commData.getCommand().getSubsystem() == getSubsystemType()) {
                byte responceType = message.get();
                logger.trace("AP {}: HMIP Stack response {}", commData.getAccessPointId(), responceType);
                switch (responceType) {
                  case 0:
                    response.setResponsetype(HMIPTRXResponseType.ERROR);
                    break;
                    
                  case 1:
                  case 9:
                    response.setResponsetype(HMIPTRXResponseType.ACK);
                    if (parsResponseData(message, response, commData)) {
                      response.setCommandSuccess(true);
                    }
                    break;
                  
                  case 10:
                    response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
                    break;
                    
                  case 3:
                    logger.debug("AP {}: HMIP Stack response TIMEOUT", commData.getAccessPointId());
                    response.setResponsetype(HMIPTRXResponseType.TIMEOUT);
                    break;
                    
                  case 4:                
                    logger.debug("AP {}: HMIP Stack response NO_REPLY", commData.getAccessPointId());
                    response.setResponsetype(HMIPTRXResponseType.NO_REPLY);
                    break;
                    
                  case 5:
                    logger.debug("AP {}: HMIP Stack response ROUTED", commData.getAccessPointId());
                    response.setResponsetype(HMIPTRXResponseType.ROUTED);
                    break;
                    
                  case 6:
                    response.setResponsetype(HMIPTRXResponseType.DUTY_CYCLE);
                    break;
                    
                  case 2:
                    response.setResponsetype(HMIPTRXResponseType.BUSY);
                    response.setBusy(true);
                    break;
                    
                  case 8:
                    logger.debug("AP {}: HMIP Stack response ERROR", commData.getAccessPointId());
                    response.setResponsetype(HMIPTRXResponseType.ERROR);
                    break;
                    
                  default:
                    response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
                    break;
                }
                
                if (commData.getCommand().getMessage().get(2) == HMIPStackCommand.SEND_PROTOCOL_FRAME) {
                  if (message.hasRemaining()) {
                    byte rssi = message.get();
                    response.setResponsedata(new Byte(rssi));
                  }
                } else if (message.hasRemaining() && response.getResponsedata() == null) {
                  byte rssi = message.get();
                  response.setResponsedata(new Byte(rssi));
                }

                for (IResponseListener listener : responselistenerList) {
                  listener.responseReceived(response);
                }
              }
            }
          }
          break;
        }
      case HMIPStackCommand.RECEIVED_EVENT:
        byte rssi = message.get();
        if (logger.isDebugEnabled()) {
          message.mark();
          StringBuilder builder = new StringBuilder();
          while (message.hasRemaining()) {
            builder.append(String.format("%02x ", message.get()));
          }
          logger.trace("IP Frame received: " + builder.toString());
          message.reset();
        }
        ByteBuffer frameData = ByteBuffer.allocate(message.remaining());
        frameData.put(message);
        frameData.flip();

        HomeMaticIPFrame frame = new HomeMaticIPFrame(frameData);
        frame.setRssi(rssi);
        fireProtocolFrameReceivedEvent(commData, frame);
        break;
        
      case HMIPStackCommand.OTAU_INTERVAL_RESPONSE:
        byte type = message.get();
        HMIPTRXResponseType responsetype = HMIPTRXResponseType.ERROR;
        
        switch (type) {
          case 0:
            responsetype = HMIPTRXResponseType.ERROR;
            break;
            
          case 1:
          case 9:
            responsetype = HMIPTRXResponseType.ACK;
            break;
            
          case 10:
            responsetype = HMIPTRXResponseType.WRONG_INPUT;
            break;
            
          case 3:
            responsetype = HMIPTRXResponseType.TIMEOUT;
            break;
            
          case 4:
            responsetype = HMIPTRXResponseType.NO_REPLY;
            break;
            
          case 5:
            responsetype = HMIPTRXResponseType.ROUTED;
            break;
            
          case 6:
            responsetype = HMIPTRXResponseType.DUTY_CYCLE;
            break;
            
          case 2:
            responsetype = HMIPTRXResponseType.BUSY;
            break;
            
          case 8:
            responsetype = HMIPTRXResponseType.ERROR;
            break;
            
          default:
            responsetype = HMIPTRXResponseType.UNKNOWN_RESPONSE;
            break;
        }
        
        fireOtauResponesEvent(commData, responsetype);
        break;

    }
  }
  
  // Private methods 
  // =========================================================================
  private boolean parsResponseData(ByteBuffer responseData,
      HMIPTRXCommAdapterResponse response, CommunicationData commData) {
    switch (commData.getCommand().getMessage().get(2)) {
      case HMIPStackCommand.GET_SECURITY_COUNTER:
        if (responseData.remaining() == 4) {
          long secCounter = 0;
          for (int i = 0; i < 4; i++) {
            secCounter = secCounter << 8 | responseData.get() & 0xffL;
          }
          response.setResponsedata(new Long(secCounter));
          return true;
        } else
          return false;

      case HMIPStackCommand.GET_ENC_NWK:
        if (responseData.remaining() == 66) {
          byte[] enkNwk2 = new byte[16];
          byte[] micNwk2 = new byte[4];
          byte[] micNwk = new byte[4];

          byte[] nonceNwk = new byte[13];
          byte[] nonceNwk2 = new byte[13];
          byte[] otk = new byte[16];

          responseData.get(enkNwk2, 0, 16);
          responseData.get(micNwk2, 0, 4);
          responseData.get(micNwk, 0, 4);
          responseData.get(nonceNwk, 0, 13);
          responseData.get(nonceNwk2, 0, 13);
          responseData.get(otk, 0, 16);

          EncryptedNetworkKey encryptedNwk = new EncryptedNetworkKey(enkNwk2,
              micNwk2, micNwk, nonceNwk, nonceNwk2, otk);
          response.setResponsedata(encryptedNwk);
        } else
          return false;
        return true;

      case HMIPStackCommand.GET_ADAPTER_MIC:
        if (responseData.remaining() == 17) {
          byte[] mic = new byte[4];
          byte[] nonce = new byte[13];

          responseData.get(mic, 0, 4);
          responseData.get(nonce, 0, 13);

          HmIPAdapterMic adapterMic = new HmIPAdapterMic(mic, nonce);
          response.setResponsedata(adapterMic);
        } else
          return false;
        return true;

      case HMIPStackCommand.GET_DEFAULT_SEND_ATTEMPTS:
        if (responseData.remaining() == 1) {
          response.setResponsedata(new Byte(responseData.get()));
        } else
          return false;
        return true;
      case HMIPStackCommand.GET_DEFAULT_CSMA_CA_ATTEMPTS:
        if (responseData.remaining() == 1) {
          response.setResponsedata(new Byte(responseData.get()));
        } else
          return false;
        return true;

      case HMIPStackCommand.GET_DEFAULT_IP:
        if (responseData.remaining() >= 3) {
          int ip = 0;
          for (int i = 0; i < 3; i++) {
            ip = ip << 8 | responseData.get() & 0xff;
          }
          response.setResponsedata(new Integer(ip));
        } else
          return false;
        return true;

      case HMIPStackCommand.GET_INCLUSION_DATA:
        if (responseData.remaining() == 36) {
          byte[] apEncNwk = new byte[16];
          byte[] apEncMic = new byte[4];
          byte[] otkEncMic = new byte[4];
          byte[] nonceAP = new byte[4];
          byte[] otkAP = new byte[8];

          responseData.get(apEncNwk, 0, 16);
          responseData.get(apEncMic, 0, 4);
          responseData.get(otkEncMic, 0, 4);
          responseData.get(nonceAP, 0, 4);
          responseData.get(otkAP, 0, 8);

          InclusionData inclusionData = new InclusionData(apEncNwk, apEncMic,
              otkEncMic, nonceAP, otkAP);
          response.setResponsedata(inclusionData);
          return true;
        }
        logger.warn("inclusion Metadata response to short");
        return false;
      case HMIPStackCommand.GET_LINK_PARTNER_LIST:
        int linkCount = responseData.remaining() / 3;
        byte[][] linkPartnerList = new byte[linkCount][];
        for (int i = 0; i < linkCount; i++) {
          linkPartnerList[i] = new byte[3];
          linkPartnerList[i][0] = responseData.get();
          linkPartnerList[i][1] = responseData.get();
          linkPartnerList[i][2] = responseData.get();
        }
        response.setResponsedata(linkPartnerList);
        return true;
        
      default:
        return true;
    }
  }
  
  private void fireProtocolFrameReceivedEvent(CommunicationData commData, 
      IHomeMaticFrame frame) {
    synchronized (protocolFrameListener) {
      for (IProtocolFrameReceivedEventListener frameListener : 
        protocolFrameListener) {
        frameListener.frameReceived(this, 
            new ProtocolFrameReceivedEventArgs(frame, 
                commData.getAccessPointId()));
      }
    }
  }
  
  private void fireOtauResponesEvent(CommunicationData comData, 
      HMIPTRXResponseType response) {
    synchronized (otauResponseListener) {
      OtauResponseEventArgs event = new OtauResponseEventArgs(response, 
          comData.getAccessPointId());
      for (IOtauResponseListener listener : otauResponseListener) {
        listener.otauResponseReceived(event);
      }
    }
  }

  // Public methods
  // =========================================================================
  /**
   * Sends HmIP StackCommand to send a HM Protocol frame. The packet type which
   * is send is defined by the burstMode parameter.
   * 
   * @param burstMode
   *          The BurstMode which will be used to send this packet.
   * @param frame
   *          Frame data to send.
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void sendProtocolFrame(BurstMode burstMode, byte[] frame, 
      CommunicationData commData) throws Exception {
    prepareFrameBuffer(commData);
    
    commData.getCommand().getMessage().put(HMIPStackCommand.SEND_PROTOCOL_FRAME);
    switch (burstMode) {
      case Normal:
          commData.getCommand().getMessage().put((byte) 0);
          break;
      case Burst:
          commData.getCommand().getMessage().put((byte) 1);
          break;
      case TrippleBurst:
          commData.getCommand().getMessage().put((byte) 3);
          break;
      default:
        commData.getCommand().getMessage().put((byte) 0);
        break;
    }
    commData.getCommand().getMessage().put(frame);
    writeFrame(commData);
  }
  
  /**
   * Sends HmIP StackCommand to send a HM Protocol frame. And increases the 
   * OTAU interval if necessary. The packet type which is send is defined by 
   * the burstMode parameter.
   * 
   * @param startNewOtauInterval
   *          defines whether a new OTAU interval will be started or the 
   *          current interval increased or not.
   * @param burstMode
   *          The BurstMode which will be used to send this packet.
   * @param frame
   *          Frame data to send.
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void sendOnOtauInterval(boolean startNewOtauInterval, 
      BurstMode burstMode, byte[] frame, 
      CommunicationData commData) throws Exception {
    prepareFrameBuffer(commData);
    
    commData.getCommand().getMessage().put(HMIPStackCommand.SEND_ON_OTAU_INTERVAL);
    commData.getCommand().getMessage().put(startNewOtauInterval ? 
        (byte) 1 : (byte) 0);
    switch (burstMode) {
      case Normal:
          commData.getCommand().getMessage().put((byte) 0);
          break;
      case Burst:
          commData.getCommand().getMessage().put((byte) 1);
          break;
      case TrippleBurst:
          commData.getCommand().getMessage().put((byte) 3);
          break;
      default:
        commData.getCommand().getMessage().put((byte) 0);
        break;
    }
    commData.getCommand().getMessage().put(frame);
    writeFrame(commData);
  }
  
  /**
   * Sends HmIP StackCommand to send the InclusionAcceptFrame for a new 
   * device.
   * 
   * @param destiantionAddress
   *          The destination address.
   * @param deviceSGTIN
   *          The device SGTIN.
   * @param jdNonceA
   *          The JD nonce used for getting the inclusion metadata.
   * @param jdOtk
   *          The JD OTK used for getting the inclusion metadata.
   * @param jdLocalKey
   *          The local key to encrypt the inclusion data.
   * @param newDeviceAddress
   *          The address in which the new device is included.
   * @param newSequenceNumber
   *          The sequence number which has to be assigned to the new device.
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void sendInclusionAccept(int destiantionAddress, byte[] deviceSGTIN, 
      byte[] jdNonceA, byte[] jdOtk, byte[] jdLocalKey, int newDeviceAddress, 
      int newSequenceNumber, CommunicationData commData) throws Exception {
    prepareFrameBuffer(commData);
    
    commData.getCommand().getMessage().put(HMIPStackCommand.SEND_INCLUSION_ACCEPT);
    commData.getCommand().getMessage().put((byte)((destiantionAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte)((destiantionAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte)((destiantionAddress >> 0) & 0xFF));
    
    commData.getCommand().getMessage().put(deviceSGTIN);
    commData.getCommand().getMessage().put(jdNonceA);
    commData.getCommand().getMessage().put(jdOtk);
    commData.getCommand().getMessage().put(jdLocalKey);
    
    commData.getCommand().getMessage().put((byte)((newDeviceAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte)((newDeviceAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte)((newDeviceAddress >> 0) & 0xFF));
    
    commData.getCommand().getMessage().put((byte)((newSequenceNumber >> 24) & 0xFF));
    commData.getCommand().getMessage().put((byte)((newSequenceNumber >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte)((newSequenceNumber >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte)((newSequenceNumber >> 0) & 0xFF));
    
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIP StackCommand to request the adapter MIC value.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getAdapterMic(CommunicationData commData) throws Exception {
    sendDatalessCommand(HMIPStackCommand.GET_ADAPTER_MIC, commData);
  }

  /**
   * Sends HmIP StackCommand to cancel the OTAU interval
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void cancelOtauInterval(CommunicationData commData) 
      throws Exception {
    sendDatalessCommand(HMIPStackCommand.CANCEL_OTAU_INTERVAL, commData);
  }
  
  /**
   * Sends HmIP StackCommand to request the default IP address.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getDefaultIP(CommunicationData commData) throws Exception {
    sendDatalessCommand(HMIPStackCommand.GET_DEFAULT_IP, commData);
  }
  
  /**
   * Sends HmIP StackCommand to set the default IP address.
   * 
   * @param ip
   *          IP address to set.
   * @param commData
   *          CommandData which has to include the AP ID and the transaction 
   *          ID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setDefaultIP(int ip, CommunicationData commData)
      throws Exception {
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_DEFAULT_IP);
    commData.getCommand().getMessage().put((byte) ((ip >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ip >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ip >> 0) & 0xFF));
    
    writeFrame(commData);
  }

  /**
   * Sends HMIPStackCommand to set the default send attempts.
   * 
   * @param sendAttempts
   *          The send attempts.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setDefaultSendAttempts(byte sendAttempts, CommunicationData commData) throws Exception{
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_DEFAULT_SEND_ATTEMPTS);
    commData.getCommand().getMessage().put(sendAttempts);
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to request the default send attempts.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getDefaultSendAttempts(CommunicationData commData) throws Exception{
    sendDatalessCommand(HMIPStackCommand.GET_DEFAULT_SEND_ATTEMPTS, commData);
  }

  /**
   * Sends HMIPStackCommand to set the default CSMA/CA attempts.
   * 
   * @param attempts
   *          The CSMA/CA attempts.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setDefaultCSMACAAttemps(byte attempts, CommunicationData commData) 
      throws Exception{
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_DEFAULT_CSMA_CA_ATTEMPTS);
    commData.getCommand().getMessage().put(attempts);
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to request the default CSMA/CA attempts.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getDefaultCSMACAAttemps(CommunicationData commData) throws Exception{
    sendDatalessCommand(HMIPStackCommand.GET_DEFAULT_CSMA_CA_ATTEMPTS, commData);
  }
  
  /**
   * Sends HmIPStackCommand to request the InclusionMetadata.
   * 
   * @param sgtin
   *          The device SGTIN as byte array.
   * @param jdNonceA
   *          Nonce generated by JD.
   * @param jdOtk
   *          OTK generated from JD.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getInclusionMetadata(byte[] sgtin, byte[] jdNonceA,
      byte[] jdOtk, CommunicationData commData) throws Exception {
    
    if(sgtin.length != 12 || jdNonceA.length != 4 || jdOtk.length != 8){
      throw new InvalidParameterException();
    }

    byte[] data = new byte[sgtin.length + jdNonceA.length + jdOtk.length + 1];
    
    data[0] = HMIPStackCommand.GET_INCLUSION_DATA;
    System.arraycopy(sgtin, 0, data, 1, sgtin.length);
    System.arraycopy(jdNonceA, 0, data, sgtin.length+1, jdNonceA.length);
    System.arraycopy(jdOtk, 0, data, sgtin.length+jdNonceA.length+1, jdOtk.length);
    
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(data);
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to add a link partner to the link partner table.
   * 
   * @param ipAddress
   *          IP address which will be added.
   * @param operationMode
   *          Device operation mode bit field as byte
   * @param routerAddress
   *          IP address of the router
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void addLinkPartner(int ipAddress, 
      byte operationMode, int routerAddress, CommunicationData commData) 
          throws Exception {
    
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.ADD_LINK_PARTNER);
    
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 0) & 0xFF));
    commData.getCommand().getMessage().put((byte) (operationMode & 0xFF));
    commData.getCommand().getMessage().put((byte) ((routerAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((routerAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((routerAddress >> 0) & 0xFF));
    
    writeFrame(commData);  
  }
  
  /**
   * Sends HmIPStackCommand to remove a link partner from the link partner 
   * table.
   * 
   * @param ipAddress
   *          IP address which will be removed.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void removeLinkPartner(int ipAddress, CommunicationData commData) 
      throws Exception {
    
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.REMOVE_LINK_PARTNER);
    
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 0) & 0xFF));
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to set the network key.
   * 
   * @param key
   *          Network key as byte array.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setNetworkKey(byte[] key, CommunicationData commData) 
      throws Exception {
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_NETWORK_KEY);
    
    commData.getCommand().getMessage().put(key);
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to request the security counter.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getSecurityCounter(CommunicationData commData) throws Exception {
    sendDatalessCommand(HMIPStackCommand.GET_SECURITY_COUNTER, commData);
  }
  
  /**
   * Sends HmIPStackCommand to set the security counter.
   * 
   * @param counter
   *          Security counter value to set.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setSecurityCounter(long counter, CommunicationData commData) 
      throws Exception {
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_SECURITY_COUNTER);
    
    commData.getCommand().getMessage().put((byte)((counter >> 24) & 0xFF));
    commData.getCommand().getMessage().put((byte)((counter >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte)((counter >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte)((counter >> 0) & 0xFF));
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to add another address to the the listener address 
   * list.
   * 
   * @param ipAddress
   *          IP address to add.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void addListenerAddress(int ipAddress, CommunicationData commData) 
      throws Exception {
    
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.ADD_LISTENER_ADDRESS);
    
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 0) & 0xFF));
    
    writeFrame(commData);
  }
  
  /**
   * Sends HmIPStackCommand to remove an address from the the listener address 
   * list.
   * 
   * @param ipAddress
   *          IP address to remove.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void removeListenerAddress(int ipAddress, CommunicationData commData) 
      throws Exception {
    
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.REMOVE_LISTENER_ADDRESS);
    
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 16) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 8) & 0xFF));
    commData.getCommand().getMessage().put((byte) ((ipAddress >> 0) & 0xFF));
    
    writeFrame(commData);
  }
  
  /**
   * Adds a frame received listener to the internal list of listeners.
   * 
   * @param listener
   *          Listener to add.
   */
  public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener){
    synchronized (protocolFrameListener) {
      protocolFrameListener.add(listener);
    }
  }
  
  /**
   * Removes the given listener from the internal list of listeners.
   * 
   * @param listener
   *          Listener to remove.
   */
  public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener){
    synchronized (protocolFrameListener) {
      protocolFrameListener.remove(listener);
    }
  }
  
  /**
   * Sends HmIPStackCommand to request the current link partner list.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getLinkPartnerList(CommunicationData commData) throws Exception{
    sendDatalessCommand(HMIPStackCommand.GET_LINK_PARTNER_LIST, commData);
  }
  
  /**
   * Sends HmIPStackCommand to request the encrypted network key.
   * 
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void getEncryptedNetworkKey(CommunicationData commData) throws Exception{
    sendDatalessCommand(HMIPStackCommand.GET_ENC_NWK, commData);
  }

  /**
   * Sends HmIPStackCommand to set the encrypted network key.
   * 
   * @param encNwk
   *          The encrypted network key to set.
   * @param commData
   *          CommandData which has to include the AP ID and the transactionID.
   * @throws Exception
   *           If there was a problem trying to send the AP Command.
   */
  public void setEncryptedNetworkKey(EncryptedNetworkKey encNwk, CommunicationData commData) throws Exception{
    prepareFrameBuffer(commData);
    commData.getCommand().getMessage().put(HMIPStackCommand.SET_ENC_NWK);
    commData.getCommand().getMessage().put(encNwk.getEncNwk2());
    commData.getCommand().getMessage().put(encNwk.getMicNwk2());
    commData.getCommand().getMessage().put(encNwk.getMicNwk());
    commData.getCommand().getMessage().put(encNwk.getNonceNwk());
    commData.getCommand().getMessage().put(encNwk.getNonceNwk2());
    commData.getCommand().getMessage().put(encNwk.getOtk());
    
    writeFrame(commData);
  }
  
  /**
   * Adds an OTAU response listener to the internal list of listeners.
   * 
   * @param listener
   *          Listener to add.
   */
  public void addOtauResponseListener(IOtauResponseListener listener){
    synchronized (otauResponseListener) {
      otauResponseListener.add(listener);
    }
  }
  
  /**
   * Removes the given OTAU response listener from the internal list of 
   * listeners.
   * 
   * @param listener
   *          Listener to remove.
   */
  public void removeOtauResponseListener(IOtauResponseListener listener){
    synchronized (otauResponseListener) {
      otauResponseListener.remove(listener);
    }
  }

}
