package channel;

/**
 * Whether the Huawei (HMS/AppGallery Connect) SDK is in this build: its task class loads.
 */
public class ProductInfoChecker {
    /**
     * The class probed; package-visible so a test can point it at a missing class.
     */
    static String sdkClass = "com.huawei.hmf.tasks.Task";

    public static boolean isHmsEnabled() {
        return SdkProbe.loads(sdkClass);
    }
}
