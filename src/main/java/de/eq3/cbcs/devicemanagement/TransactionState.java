/*
 * States a transaction passes through; TransactionManager switches between RUNNING and
 * RETRY_LAST_TASK.
 */
package de.eq3.cbcs.devicemanagement;

public enum TransactionState {
  READY_TO_RUN,
  RUNNING,
  RETRY_LAST_TASK,
  SUSPENDED
}
