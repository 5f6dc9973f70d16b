package se.m7n.lightify;

/**
 * Stand-in for the Lightify client library's Group: a group of lights of the gateway, addressed by its index.
 */
public class Group extends Luminary {

    private final int idx;
    private final String name;

    Group(Connection connection, int idx, String name) {
        super(connection);
        this.idx = idx;
        this.name = name;
    }

    public int idx() {
        return idx;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    int flag() {
        return Connection.FLAG_GROUP;
    }

    @Override
    byte[] addressBytes() {
        return new byte[] { (byte) idx, 0, 0, 0, 0, 0, 0, 0 };
    }
}
