package channel;

final class SdkProbe {
    private SdkProbe() {
    }

    static boolean loads(String className) {
        try {
            Class.forName(className, false, SdkProbe.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
