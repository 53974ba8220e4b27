// Stand-in for DivKit's com.yandex.div.json.ParsingErrorLogger (DivKit is an AAR, not on Maven Central): only the members this app calls.
package com.yandex.div.json;

import parsing.log.LogParsingErrorLogger;

public interface ParsingErrorLogger {

    ParsingErrorLogger LOG = new LogParsingErrorLogger();

    void logError(Exception e);

    void logTemplateError(Exception e, String templateId);
}
