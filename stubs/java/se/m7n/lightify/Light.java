package se.m7n.lightify;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the Lightify client library's Light: a paired light, with its type byte (0x01 on/off, 0x02 tunable
 * white, 0x04 dimmable, 0x08 colour, 0x0A extended colour, 0x10 plug).
 */
public class Light extends Luminary {

    /** the 8-byte address (MAC) of a light */
    public static class Address {
        private final byte[] data;

        public Address(byte[] data) {
            this.data = data.clone();
        }

        public byte[] data() {
            return data.clone();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Address && Arrays.equals(data, ((Address) obj).data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }

        /** the address bytes in hex, upper case, in the order the gateway gives them */
        @Override
        public String toString() {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
    }

    private final Address address;
    private final int type;
    private final String name;

    Light(Connection connection, Address address, int type, String name) {
        super(connection);
        this.address = address;
        this.type = type;
        this.name = name;
    }

    public Address address() {
        return address;
    }

    public int type() {
        return type;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    int flag() {
        return Connection.FLAG_LIGHT;
    }

    @Override
    byte[] addressBytes() {
        return address.data();
    }

    public void setRgbw(byte red, byte green, byte blue, byte white, short time) throws IOException {
        send(0x36, red, green, blue, white, (byte) time, (byte) (time >> 8));
    }
}
