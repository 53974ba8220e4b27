/*
 * Database contract returning Cursor results, with transaction, statement-compilation, raw SQL and
 * query calls. query(SupportSQLiteQuery) accepts objects like SimpleSQLiteQuery that carry their
 * SQL and bind their own arguments.
 */
package db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SupportSQLiteDatabase extends Closeable {
    void beginTransaction();

    void beginTransactionNonExclusive();

    SupportSQLiteStatement compileStatement(String sql);

    void endTransaction();

    void execSQL(String sql);

    /**
     * bindArgs are positional values for the SQL placeholders.
     */
    void execSQL(String sql, Object[] bindArgs);

    List getAttachedDbs();

    String getPath();

    boolean isDbLockedByCurrentThread();

    boolean isOpen();

    boolean isReadOnly();

    Cursor query(SupportSQLiteQuery query);

    Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    Cursor query(String sql);

    void setTransactionSuccessful();
}
