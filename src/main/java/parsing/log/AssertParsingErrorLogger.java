package parsing.log;

import com.yandex.div.json.ParsingErrorLogger;

/**
 * Implementation of [ParsingErrorLogger] which triggers an assertion error on logging.
 *
 */

public final class AssertParsingErrorLogger implements ParsingErrorLogger {
    @Override
    public final void logError(Exception e) {
        ParsingErrorLoggers.assertError(e);
    }

    @Override
    public void logTemplateError(Exception e, String templateId) {
        // Template errors reach logError and trigger the same assertion.
        ParsingErrorLoggers.logTemplateError(this, e, templateId);
    }
}
