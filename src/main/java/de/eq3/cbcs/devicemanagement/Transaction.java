/*
 * Holds an ordered list of tasks, walked with a cursor that starts before the first task, plus
 * priority, state, caller, an optional request ID and a device list. Callers advance with
 * getNextTransactionTask, check isCurrentTaskTheLast and count retries of the current task. IDs
 * come from a shared AtomicInteger starting at 1, so each instance created in a run gets a
 * distinct, increasing ID, even across threads.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Transaction {

    public static final int NOT_USED_REQUEST_ID = -1;

    public static final int MAX_TASK_RETRIES = 4;
    /**
     * Cursor value before the first advance. getCurrentTransactionTask then returns null, because
     * get(-1) throws and the exception is caught.
     */
    private static final int INITIAL_TASK_INDEX = -1;

    private static final AtomicInteger nextTransactionID = new AtomicInteger(1);

    private final ArrayList<Object> transactionTaskList;
    private final int id;
    private final int requestID;
    private final String callerID; // component that sent the transaction - requestor
    private final List<IDevice> devices;
    private final TransactionPriority priority;
    private int currentTaskIndex = INITIAL_TASK_INDEX;
    private int taskRetryCount = 0;
    private TransactionState state;

    public Transaction(ArrayList<Object> tasks, TransactionPriority priority, String callerID) {
        // Short form with no request ID (-1) and a null device list.
        this(tasks, priority, callerID, NOT_USED_REQUEST_ID, null);
    }

    public Transaction(ArrayList<Object> tasks, TransactionPriority priority, String callerID, int requestID,
            List<IDevice> devices) {

        // The task list is kept as passed, not copied, and getTransactionTaskList returns that
        // same list.
        transactionTaskList = tasks;
        this.priority = priority;
        this.callerID = callerID;
        this.requestID = requestID;
        this.devices = devices;
        state = TransactionState.READY_TO_RUN;

        id = nextTransactionID.getAndIncrement();
    }

    public int getTransactionID() {
        return id;
    }

    public int getRequestID() {
        return requestID;
    }

    public String getCallerID() {
        return callerID;
    }

    public List<IDevice> getDevices() {
        return devices;
    }

    public TransactionPriority getPriority() {
        return priority;
    }

    /**
     * tells if the current task of this transaction is the last one
     * 
     * @return true if the current task is the last one, false otherwise
     */
    public boolean isCurrentTaskTheLast() {
        // With three tasks, index 2 gives 3 == 3 and so true. With an empty list this is already
        // true before any advance.
        return currentTaskIndex + 1 == transactionTaskList.size();
    }

    public List<Object> getTransactionTaskList() {
        return transactionTaskList;
    }

    /**
     * retrieves the task that follows the current task
     * 
     * @return the following task
     */
    public Object getNextTransactionTask() {
        // The cursor moves even past the end, so calls after the last task keep returning null.
        currentTaskIndex++;
        return getCurrentTransactionTask();
    }

    /**
     * retrieves the current task without setting the task at an new index
     * 
     * @return the current task
     */
    public Object getCurrentTransactionTask() {
        try {
            if (currentTaskIndex >= transactionTaskList.size()) {
                return null;
            }
            return transactionTaskList.get(currentTaskIndex);
        } catch (Exception ex) {
            return null;
        }
    }

    public TransactionState getState() {
        return state;
    }

    public void setState(TransactionState transactionState) {
        this.state = transactionState;
    }

    /**
     * Advancing to the next task does not reset this count; callers use resetRetryCount.
     */
    public void incRetryCount() {
        taskRetryCount++;
    }

    public int getRetryCount() {
        return taskRetryCount;
    }

    public void resetRetryCount() {
        taskRetryCount = 0;
    }

    @Override
    public String toString() {
        return "Transaction [id=" + id + ", state=" + state + ", requestID=" + requestID + ", callerID=" + callerID
                + ", tasks=" + transactionTaskList.size() + ", currentTaskIndex=" + currentTaskIndex + "]";
    }

}
