package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SimpleSQLiteQueryTest {

    /** Records each bind call as "index:kind:value". */
    private static final class RecordingProgram implements SupportSQLiteProgram {
        final List<String> calls = new ArrayList<>();

        @Override public void bindBlob(int index, byte[] value) { calls.add(index + ":blob:" + Arrays.toString(value)); }
        @Override public void bindDouble(int index, double value) { calls.add(index + ":double:" + value); }
        @Override public void bindLong(int index, long value) { calls.add(index + ":long:" + value); }
        @Override public void bindNull(int index) { calls.add(index + ":null"); }
        @Override public void bindString(int index, String value) { calls.add(index + ":string:" + value); }
        @Override public void close() { }
    }

    @Test
    public void bindsEachArgumentTypeAtItsOneBasedIndex() {
        RecordingProgram program = new RecordingProgram();
        new SimpleSQLiteQuery("SELECT * FROM t WHERE a=?", new Object[]{
                null, new byte[]{1, 2}, 1.5f, 2.25d, 7L, 8, (short) 9, (byte) 10, "x", true, false})
                .bindTo(program);
        assertEquals(Arrays.asList("1:null", "2:blob:[1, 2]", "3:double:1.5", "4:double:2.25", "5:long:7",
                "6:long:8", "7:long:9", "8:long:10", "9:string:x", "10:long:1", "11:long:0"), program.calls);
    }

    @Test
    public void sqlOnlyQueryBindsNothing() {
        RecordingProgram program = new RecordingProgram();
        new SimpleSQLiteQuery("SELECT 1").bindTo(program);
        assertTrue(program.calls.isEmpty());
    }

    @Test
    public void rejectsAnUnknownArgumentType() {
        RecordingProgram program = new RecordingProgram();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> SimpleSQLiteQuery.bindAll(program, new Object[]{"ok", 'c'}));
        assertTrue(e.getMessage(), e.getMessage().contains("at index 2"));
        assertEquals(Arrays.asList("1:string:ok"), program.calls);
    }
}
