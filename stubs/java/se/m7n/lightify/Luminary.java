package se.m7n.lightify;

import java.io.IOException;

/**
 * Stand-in for the Lightify client library's Luminary: what lights and groups are told to do. Times are in tenths
 * of a second.
 */
public abstract class Luminary {

    protected final Connection connection;

    Luminary(Connection connection) {
        this.connection = connection;
    }

    public abstract String name();

    abstract int flag();

    abstract byte[] addressBytes();

    void send(int command, byte... data) throws IOException {
        connection.request(flag(), command, addressBytes(), data);
    }

    public void setLuminance(byte luminance, short time) throws IOException {
        send(0x31, luminance, (byte) time, (byte) (time >> 8));
    }

    public void setOnOff(boolean on) throws IOException {
        send(0x32, (byte) (on ? 1 : 0));
    }

    public void setTemperature(short kelvin, short time) throws IOException {
        send(0x33, (byte) kelvin, (byte) (kelvin >> 8), (byte) time, (byte) (time >> 8));
    }

    public void setRgb(byte red, byte green, byte blue, short time) throws IOException {
        send(0x36, red, green, blue, (byte) 0xFF, (byte) time, (byte) (time >> 8));
    }
}
