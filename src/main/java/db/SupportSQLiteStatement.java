/*
 * Compiled statement from compileStatement that adds insert and update-or-delete execution to
 * binding.
 */
package db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    long executeInsert();

    int executeUpdateDelete();
}
