/*
 * Schedules queued device transactions one at a time and tracks the task of the one currently in
 * progress. Callers add transactions with addTransaction, which reports whether the manager was
 * idle. They then pull tasks through getNextTask, which chooses a new transaction by priority
 * whenever no entry exists for currentTransactionID. After that, callers report each outcome
 * through taskFinishedSuccessfully or retryTask, and call finishTransaction to drop the
 * transaction. The map and currentTransactionID are shared across these calls, and the idle flag
 * goes back to true only when getNextTask finds the map empty.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionManager {

  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManager.class);

  /**
   * Keyed by each transaction's own ID, so adding a second transaction with an ID already present
   * replaces the earlier one.
   */
  private final ConcurrentHashMap<Integer, Transaction> transactions;
  /**
   * Starts at 0 and is changed only by getNextTask; it keeps pointing at a removed transaction
   * after finishTransaction, and every "current" lookup then finds nothing until getNextTask
   * selects again.
   */
  private int currentTransactionID = 0;
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private long timerID;
  
  /**
   * True until the first addTransaction, and set back to true only when getNextTask finds no
   * transaction left.
   */
  private boolean idle = true;

  
  public TransactionManager() {
    transactions = new ConcurrentHashMap<Integer, Transaction>();
  }
  
  public long getTimerID() {
    return timerID;
  }

  public void setTimerID(long timerID) {
    this.timerID = timerID;
  }

  public int getCurrentTransactionID() {
    return currentTransactionID;
  }

  public Transaction getCurrentTransaction() {
    return transactions.get(currentTransactionID);
  }
  
  /**
   * Returns true only for the call that switches the manager from idle to busy, so exactly one
   * caller learns it must start pulling tasks; later adds return false while work is still
   * pending.
   */
  public synchronized boolean addTransaction(Transaction transaction) {
    transactions.put(transaction.getTransactionID(), transaction);
    if (idle) {
      idle = false;
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Retry current task
   * 
   * @param transactionID to ensure, that we do not retry another transaction
   * @return false, if we reached the retry limit - means, that we should remove this transaction
   */
  public boolean retryTask(int transactionID) {
    // The ID check keeps a late retry request for an already finished transaction from touching
    // whichever transaction is current now.
    if ((transactionID == currentTransactionID)&& (transactions.containsKey(currentTransactionID))) {
      Transaction currentTransaction = transactions.get(currentTransactionID);
      // Setting RETRY_LAST_TASK makes the next getNextTask hand out the same task again instead of
      // advancing; the state is set even when the limit is exceeded.
      currentTransaction.setState(TransactionState.RETRY_LAST_TASK);
      currentTransaction.incRetryCount();
      // The count is incremented before this check, so true is returned while the incremented
      // count is 4 or less and false from 5 on.
      if (currentTransaction.getRetryCount() <= 4) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Mark last task of current transaction
   * 
   * @return true, if this was the last task of the transaction
   */
  public boolean taskFinishedSuccessfully() {
    // Clearing the retry state and count lets the next getNextTask advance to the following task
    // with a fresh retry budget.
    if (transactions.containsKey(currentTransactionID)) {
      Transaction currentTransaction= transactions.get(currentTransactionID);
      currentTransaction.setState(TransactionState.RUNNING);
      currentTransaction.resetRetryCount();
      return currentTransaction.isCurrentTaskTheLast();
    }
    // With no current transaction there is nothing left to run, so the call reports it as
    // finished.
    return true;
  } 
  
  public int getCurrentTransactionRequestID() {
    if (transactions.containsKey(currentTransactionID)) {
      Transaction currentTransaction = transactions.get(currentTransactionID);
      return currentTransaction.getRequestID();
    }
    
    return -1;
  }
  
  public String getCurrentTransactionCallerID() {
    if (transactions.containsKey(currentTransactionID)) {
      Transaction currentTransaction = transactions.get(currentTransactionID);
      return currentTransaction.getCallerID();
    }
 
    return "";
  }  
  
  /**
   * Removes the current transaction and returns its request ID, or -1 if none is current;
   * currentTransactionID is left unchanged, so the next getNextTask picks a new transaction.
   */
  public int finishTransaction() {
    if (transactions.containsKey(currentTransactionID)) {
      Transaction currentTransaction = transactions.get(currentTransactionID);
      
      // remove transaction from transaction map
      transactions.remove(currentTransactionID);
      
      // return requestID
      return currentTransaction.getRequestID();
    }
    return -1;
  }

  public Object getCurrentTask() {
    if (transactions.containsKey(currentTransactionID)) {
      Transaction transaction = transactions.get(currentTransactionID);
      if (transaction != null) {
        return transaction.getCurrentTransactionTask();
      }
    }
    return null;
  }

  public boolean isIdle() {
    return idle;
  }
    
  /**
   * Synchronized with addTransaction so that selecting a transaction and setting idle cannot
   * interleave with a concurrent add.
   */
  public synchronized Object getNextTask() {
    
    Transaction currentTransaction = transactions.get(currentTransactionID);
    
    if (currentTransaction == null) {
    
      // No transaction running - search with the highest priority
      for (Transaction transaction : transactions.values()) {
        if (currentTransaction == null) {
          currentTransaction = transaction;
          currentTransactionID = transaction.getTransactionID();
        }
        else if ((currentTransaction.getPriority().getValue() > transaction.getPriority().getValue()) ||
                 (currentTransaction.getPriority().getValue() == transaction.getPriority().getValue()) &&
                  (currentTransaction.getTransactionID() > transaction.getTransactionID())){
          currentTransaction = transaction;
          currentTransactionID = transaction.getTransactionID();
          // Scanning stops once it switches to an AS_SOON_AS_POSSIBLE transaction, since no
          // priority value is below 0.
          if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE) {
            break;
          }
        }
      }
      
      // This is reached only when the map is empty, and it is the single place where the manager
      // becomes idle again.
      if (currentTransaction == null) {
        logger.trace("There is no transaction, that should be done");
        idle = true;
        return null;
      }
      
      logger.trace("Start next transaction id: " + currentTransactionID + " with priority: " + currentTransaction.getPriority());
    }
  
    // After retryTask, the same task is repeated without advancing the transaction's position.
    if (currentTransaction.getState() == TransactionState.RETRY_LAST_TASK) {
      return currentTransaction.getCurrentTransactionTask();
    }
    else {
      return currentTransaction.getNextTransactionTask();
    }
  }

  public List<Transaction> getTransactionsWithDevice(IDevice device) {
    List<Transaction> transactionOfDevice = new ArrayList<Transaction>();
    for (Transaction transaction : transactions.values()) {
      List<IDevice> devices = transaction.getDevices();
      // Transactions with no device list are skipped rather than matched.
      if ((devices != null) && (devices.contains(device))) {
        transactionOfDevice.add(transaction);
      }
    }
    return transactionOfDevice;
  }
  
}
