/*
 * Parsing error logger that writes errors through ParsingErrorLoggers.logError, sending template
 * errors through logError too.
 */
package parsing.log;

import com.yandex.div.json.ParsingErrorLogger;

public final class LogParsingErrorLogger implements ParsingErrorLogger {

    @Override
    public final void logError(Exception e) {
        ParsingErrorLoggers.logError(e);
    }

    @Override
    public void logTemplateError(Exception e, String templateId) {
        ParsingErrorLoggers.logTemplateError(this, e, templateId);
    }
}
