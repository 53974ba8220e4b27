/*
 * Bind target for positional SQL arguments; SimpleSQLiteQuery.bindArgument reduces every supported
 * Java type to these five calls with 1-based indexes.
 */
package db;

import java.io.Closeable;

public interface SupportSQLiteProgram extends Closeable {
    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);
}
