package co.mellevel.lib.model;

/**
 * Which list a server came from; type is the number used in server keys.
 */
public enum ServerType {
    FREE(0),
    VIP(1);

    public final int type;

    ServerType(int type) {
        this.type = type;
    }
}
