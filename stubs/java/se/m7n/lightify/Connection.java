package se.m7n.lightify;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the Lightify client library's Connection: a TCP connection to an OSRAM Lightify gateway speaking its
 * binary protocol, little-endian. Request: length (u16, of what follows), flag (0x00 light, 0x02 group or whole
 * network), command, sequence number (u32), address of the light or group (8 bytes, for the commands to one), data.
 * Answer: length (u16), flag, command, sequence number, status (0 = done), data from offset 9.
 */
public class Connection {

    /** TCP port of the gateway; tests point it at a stand-in on a free port */
    public static int gatewayPort = 4000;

    static final int FLAG_LIGHT = 0x00;
    static final int FLAG_GROUP = 0x02;
    private static final int LIGHT_RECORD = 42;
    private static final int GROUP_RECORD = 18;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int sequence;
    private final HashMap<Light.Address, Light> lights = new HashMap<>();
    private final HashMap<String, Group> groups = new HashMap<>();

    public Connection(InetAddress address) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(address, gatewayPort), 5000);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** asks the gateway for all paired lights (command 0x13) */
    public synchronized void updateAllLightStatus() throws IOException {
        ByteBuffer answer = request(FLAG_GROUP, 0x13, null, (byte) 1);
        int count = answer.getShort(9) & 0xFFFF;
        lights.clear();
        for (int i = 0; i < count; i++) {
            int offset = 11 + i * LIGHT_RECORD;
            byte[] address = new byte[8];
            answer.position(offset + 2);
            answer.get(address);
            Light light = new Light(this, new Light.Address(address), answer.get(offset + 10) & 0xFF,
                    string(answer, offset + 26));
            lights.put(light.address(), light);
        }
    }

    /** asks the gateway for its groups (command 0x1E) */
    public synchronized void updateGroupList() throws IOException {
        ByteBuffer answer = request(FLAG_GROUP, 0x1E, null);
        int count = answer.getShort(9) & 0xFFFF;
        groups.clear();
        for (int i = 0; i < count; i++) {
            int offset = 11 + i * GROUP_RECORD;
            Group group = new Group(this, answer.getShort(offset) & 0xFFFF, string(answer, offset + 2));
            groups.put(group.name(), group);
        }
    }

    public synchronized HashMap<Light.Address, Light> lights() {
        return lights;
    }

    public synchronized HashMap<String, Group> groups() {
        return groups;
    }

    public synchronized Light lightByName(String name) {
        for (Light light : lights.values()) {
            if (light.name().equals(name)) {
                return light;
            }
        }
        return null;
    }

    /** @param address the light address as {@link Light.Address#toString()} gives it */
    public synchronized Light lightByAddress(String address) {
        for (Light light : lights.values()) {
            if (light.address().toString().equalsIgnoreCase(address)) {
                return light;
            }
        }
        return null;
    }

    public synchronized Group getGroupByIdx(int idx) {
        for (Group group : groups.values()) {
            if (group.idx() == idx) {
                return group;
            }
        }
        return null;
    }

    public void close() throws IOException {
        socket.close();
    }

    synchronized ByteBuffer request(int flag, int command, byte[] address, byte... data) throws IOException {
        int length = 6 + (address == null ? 0 : address.length) + data.length;
        ByteBuffer frame = ByteBuffer.allocate(2 + length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) length).put((byte) flag).put((byte) command).putInt(++sequence);
        if (address != null) {
            frame.put(address);
        }
        frame.put(data);
        out.write(frame.array());
        out.flush();

        int answerLength = Short.reverseBytes(in.readShort()) & 0xFFFF;
        byte[] answer = new byte[2 + answerLength];
        in.readFully(answer, 2, answerLength);
        if (answerLength < 7 || answer[3] != (byte) command) {
            throw new IOException("Unexpected answer of the gateway to command " + command);
        }
        if (answer[8] != 0) {
            throw new IOException("Gateway refused command " + command + " (status " + answer[8] + ")");
        }
        return ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String string(ByteBuffer buffer, int offset) {
        int end = offset;
        while (end < offset + 16 && buffer.get(end) != 0) {
            end++;
        }
        return new String(buffer.array(), offset, end - offset, StandardCharsets.US_ASCII);
    }
}
