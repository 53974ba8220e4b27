package app.vpn;

// No-op hook invoked before the status notification channel is created.
public abstract class ChannelCompat {
    /**
     * Does nothing. Both notification builders call it right before creating the channel.
     */
    public static void initialize() {}

}
