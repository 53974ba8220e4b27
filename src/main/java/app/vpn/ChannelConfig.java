/*
 * Holds a changeable static channel name and a fixed array of key strings.
 */
package app.vpn;

public abstract class ChannelConfig {

    public static String channelName = "google_play";

    public static final String[] supportedKeys = new String[]{
      "YOUR_APP_KEY",
      "x1"
    };
}
