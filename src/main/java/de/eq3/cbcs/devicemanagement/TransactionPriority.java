/*
 * Ranks transactions for TransactionManager.getNextTask, where a lower value is served first.
 * MULTICAST_LISTENER, BURST_LISTENER and PERMANENT_LISTENER all share 20, so the scheduler does
 * not tell them apart and orders them by transaction ID.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

public enum TransactionPriority {
  AS_SOON_AS_POSSIBLE(0),
  NON_PERMANENT_LISTENER(10),
  MULTICAST_LISTENER(20),
  BURST_LISTENER(20),
  PERMANENT_LISTENER(20),
  BACKGROUND(100);

  private final int value;
  
  TransactionPriority(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }

  
  /**
   * A null mode gets the highest rank. Burst modes map to BURST_LISTENER, and cyclic or event
   * modes map to NON_PERMANENT_LISTENER. Every other mode, including any added to ListenerMode
   * later, falls to PERMANENT_LISTENER.
   */
  public static TransactionPriority getByListenerMode(ListenerMode sendMode) {

    TransactionPriority priority = null;
    
    if (sendMode == null) {
      return AS_SOON_AS_POSSIBLE;
    }
    
    switch (sendMode) {
      case CYCLIC_AND_SINGLE_BURST_LISTENER :
      case CYCLIC_AND_TRIPLE_BURST_LISTENER :
      case SINGLE_BURST_LISTENER :
      case TRIPLE_BURST_LISTENER :
        priority = TransactionPriority.BURST_LISTENER ; break;
      case CYCLIC_LISTENER :
      case EVENT_LISTENER :
      case EVENT_LISTENER_WITH_POWER_SAVE :
        priority = TransactionPriority.NON_PERMANENT_LISTENER; break;
      default : 
        priority = TransactionPriority.PERMANENT_LISTENER; break;
    }
    return priority;
  }
 
}
