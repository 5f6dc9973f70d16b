/*
 * Wraps one byte of OR-ed operation flags and prints the set bits as letters.
 */
package de.eq3.cbcs.devicedescription;

/**
 * Bit mask of the operations a parameter allows.
 */
public class IOOperations {

    public static final byte READ = 1;
    public static final byte WRITE = 2;
    public static final byte EVENT = 4;

    private final byte operations;

    public IOOperations(byte operations) {
        this.operations = operations;
    }

    public byte getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        // Letters always come out in the order R, W, E, so a mask of 5 (READ|EVENT) prints "RE"
        // and a mask of 0 prints an empty string.
        return ((operations & READ) != 0 ? "R" : "") + ((operations & WRITE) != 0 ? "W" : "")
            + ((operations & EVENT) != 0 ? "E" : "");
    }
}
