package parsing.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParsingErrorLoggersTest {

    private static List<ShadowLog.LogItem> parsingLogs() {
        return ShadowLog.getLogsForTag("ParsingErrorLogger");
    }

    @Test
    public void templateErrorIsLoggedLikeAPlainError() {
        Exception error = new IllegalStateException("bad template");
        new LogParsingErrorLogger().logTemplateError(error, "card");
        assertEquals(1, parsingLogs().size());
        assertSame(error, parsingLogs().get(0).throwable);
    }

    @Test
    public void assertLoggerFailsWithTheErrorAsCause() {
        Exception error = new IllegalArgumentException("bad value");
        // Robolectric's class loader leaves -ea off; the assert logger acts only with assertions on.
        com.yandex.div.internal.Assert.class.getClassLoader()
                .setClassAssertionStatus(com.yandex.div.internal.Assert.class.getName(), true);
        AssertionError failure = assertThrows(AssertionError.class,
                () -> new AssertParsingErrorLogger().logTemplateError(error, "card"));
        assertEquals("bad value", failure.getMessage());
        assertSame(error, failure.getCause());
    }
}
