/*
 * Static helpers for the parsing error loggers: logError writes to Log only when Log is enabled,
 * assertError fails an Assert only when Assert is enabled, and logTemplateError passes only the
 * exception to the given logger, dropping templateId.
 */
package parsing.log;

import com.yandex.div.internal.Assert;
import com.yandex.div.internal.Log;
import com.yandex.div.json.ParsingErrorLogger;

/**
 * Shared helpers for [ParsingErrorLogger] implementations.
 */

public abstract class ParsingErrorLoggers {

    static {
        ParsingErrorLogger logger = ParsingErrorLogger.LOG;
    }

    public static void logTemplateError(ParsingErrorLogger logger, Exception e, String templateId) {
        logger.logError(e);
    }

    public static void logError(Exception e) {
        if (Log.isEnabled()) {
            Log.e("ParsingErrorLogger", "An error occurred during parsing process", e);
        }
    }

    public static void assertError(Exception e) {
        if (Assert.isEnabled()) {
            Assert.fail(e.getMessage(), e);
        }
    }
}
