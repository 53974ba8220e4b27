package logging;

import app.util.Logger;

/**
 * Logger of the SDK-side code, writing through the app's Logger.
 */
public class AppLogger {
    private static final AppLogger logger = new AppLogger();

    public static AppLogger getLogger() {
        return logger;
    }

    public void i(String msg) {
        Logger.info("AppLogger", msg);
    }
}
