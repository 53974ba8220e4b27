package co.mellevel.lib.net;

/**
 * Ban state of the free, VIP and purchase functions as the server list reports it (0 normal,
 * 1 banned, 2 warning). TYPE_POLICY_BLOCK is the banned_type of a policy block.
 */
public enum ApiStatus {
    NORMAL(0),
    BANNED(1),
    WARNING(2),
    TYPE_POLICY_BLOCK(3);

    private final int value;

    ApiStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
