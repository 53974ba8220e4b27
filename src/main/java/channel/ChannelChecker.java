package channel;

/**
 * Whether the Google (GMS/Firebase) SDK is in this build: its task class loads.
 */
public class ChannelChecker {
    /**
     * The class probed; package-visible so a test can point it at a missing class.
     */
    static String sdkClass = "com.google.android.gms.tasks.Task";

    public static boolean isGmsAvailable() {
        return SdkProbe.loads(sdkClass);
    }
}
