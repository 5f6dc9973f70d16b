/*
 * Serves loopback TCP clients, one daemon thread each, with lamp state kept only in memory; every
 * request is a little-endian two-byte length followed by that many bytes, and `answer`,
 * synchronized so changes from several clients do not interleave, replies with the flag byte,
 * command byte and four-byte request id echoed plus a status byte. Command 0x13 lists the lamps
 * with their state and 0x1E the groups. Commands 0x31 to 0x36, if at least 16 bytes long, change
 * lamps: the address sits at bytes 8 to 15, and a flag byte of 0 selects one light, any other
 * value a group by the first address byte. Status 1 means no target or an unsupported command,
 * 0x34 and 0x35 included. `dropConnections` closes every open client socket.
 */
package standin.lightify;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for an OSRAM Lightify gateway (a device): TCP on 127.0.0.1 (port 4000 unless given), the gateway's binary
 * protocol as the client {@code se.m7n.lightify.Connection} speaks it, four lights and two groups ("All" holds every
 * light) whose state the commands change.
 * Start: {@code java -cp target/classes standin.lightify.LightifyGateway [port]}.
 */
public class LightifyGateway {

    /** a light of the gateway and its state */
    public static class Lamp {
        public final byte[] address;
        public final int type;
        public final String name;
        public boolean on;
        public int luminance = 100;
        public int temperature = 2700;
        public int stepTime; // of the last luminance command, 1/10 s
        public int red = 255, green = 255, blue = 255, white = 255;

        Lamp(int number, int type, String name) {
            this.address = new byte[] { (byte) 0x84, 0x18, 0x26, 0, 0, 0x0A, 0x1B, (byte) number };
            this.type = type;
            this.name = name;
        }
    }

    private static class LampGroup {
        final int idx;
        final String name;
        final List<Lamp> lamps;

        LampGroup(int idx, String name, List<Lamp> lamps) {
            this.idx = idx;
            this.name = name;
            this.lamps = lamps;
        }
    }

    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<Lamp> lamps = Arrays.asList(new Lamp(1, 0x0A, "Wohnzimmer"), new Lamp(2, 0x02, "Kueche"),
            new Lamp(3, 0x04, "Flur"), new Lamp(4, 0x10, "Plug 01"));
    private final List<LampGroup> groups = Arrays.asList(new LampGroup(1, "All", lamps),
            new LampGroup(2, "Wohnen", Arrays.asList(lamps.get(0), lamps.get(2))));

    /** @param port the TCP port, 0 for a free one */
    public LightifyGateway(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "Lightify gateway " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        LightifyGateway gateway = new LightifyGateway(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        System.out.println("Lightify gateway stand-in on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized Lamp lamp(String name) {
        for (Lamp lamp : lamps) {
            if (lamp.name.equals(name)) {
                return lamp;
            }
        }
        return null;
    }

    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    /** closes the connections of the clients, as the gateway does when it restarts */
    public void dropConnections() throws IOException {
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client), "Lightify gateway client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length = Short.reverseBytes(in.readShort()) & 0xFFFF;
                byte[] request = new byte[2 + length];
                in.readFully(request, 2, length);
                out.write(answer(ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN)));
                out.flush();
            }
        } catch (IOException e) {
            // the client is gone
        }
    }

    private synchronized byte[] answer(ByteBuffer request) {
        int command = request.get(3) & 0xFF;
        ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        if (command == 0x13) {
            data.putShort((short) lamps.size());
            for (Lamp lamp : lamps) {
                data.putShort((short) (lamps.indexOf(lamp) + 1)).put(lamp.address).put((byte) lamp.type);
                data.put(new byte[] { 1, 2, 3, 4 }).put((byte) 2).putShort((short) groupMask(lamp));
                data.put((byte) (lamp.on ? 1 : 0)).put((byte) lamp.luminance).putShort((short) lamp.temperature);
                data.put((byte) lamp.red).put((byte) lamp.green).put((byte) lamp.blue).put((byte) lamp.white);
                data.put(Arrays.copyOf(lamp.name.getBytes(StandardCharsets.US_ASCII), 16));
            }
        } else if (command == 0x1E) {
            data.putShort((short) groups.size());
            for (LampGroup group : groups) {
                data.putShort((short) group.idx).put(Arrays.copyOf(group.name.getBytes(StandardCharsets.US_ASCII), 16));
            }
        } else if (command >= 0x31 && command <= 0x36 && request.limit() >= 16) {
            List<Lamp> targets = targets(request.get(2), Arrays.copyOfRange(request.array(), 8, 16));
            status = targets.isEmpty() ? 1 : 0;
            for (Lamp lamp : targets) {
                status |= apply(lamp, command, request) ? 0 : 1;
            }
        } else {
            status = 1;
        }
        data.flip();
        ByteBuffer answer = ByteBuffer.allocate(9 + data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        answer.putShort((short) (7 + data.remaining())).put(request.get(2)).put((byte) command)
                .putInt(request.getInt(4)).put((byte) status).put(data);
        return answer.array();
    }

    private List<Lamp> targets(byte flag, byte[] address) {
        if (flag == 0x00) {
            for (Lamp lamp : lamps) {
                if (Arrays.equals(lamp.address, address)) {
                    return Arrays.asList(lamp);
                }
            }
        } else {
            for (LampGroup group : groups) {
                if (group.idx == (address[0] & 0xFF)) {
                    return group.lamps;
                }
            }
        }
        return new ArrayList<>();
    }

    private boolean apply(Lamp lamp, int command, ByteBuffer request) {
        switch (command) {
        case 0x31:
            lamp.luminance = request.get(16) & 0xFF;
            lamp.stepTime = request.getShort(17) & 0xFFFF;
            return true;
        case 0x32:
            lamp.on = request.get(16) != 0;
            return true;
        case 0x33:
            lamp.temperature = request.getShort(16) & 0xFFFF;
            return true;
        case 0x36:
            lamp.red = request.get(16) & 0xFF;
            lamp.green = request.get(17) & 0xFF;
            lamp.blue = request.get(18) & 0xFF;
            lamp.white = request.get(19) & 0xFF;
            return true;
        default:
            return false;
        }
    }

    private int groupMask(Lamp lamp) {
        int mask = 0;
        for (LampGroup group : groups) {
            if (group.lamps.contains(lamp)) {
                mask |= 1 << (group.idx - 1);
            }
        }
        return mask;
    }
}
