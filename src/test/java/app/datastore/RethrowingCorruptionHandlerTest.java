package app.datastore;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import androidx.datastore.core.CorruptionException;
import org.junit.Test;

public class RethrowingCorruptionHandlerTest {

    @Test
    public void rethrowsTheCorruptionExceptionUnchanged() {
        CorruptionException corruption = new CorruptionException("broken file", null);
        try {
            new RethrowingCorruptionHandler().handleCorruption(corruption, null);
            fail("corruption was swallowed");
        } catch (Throwable thrown) {
            assertSame(corruption, thrown);
        }
    }
}
