/*
 * Immutable query holding SQL text and positional arguments. bindTo hands the arguments to a
 * SupportSQLiteProgram, mapping each Java type onto its five bind calls. bindAll is public and
 * static and binds any array to a program without a query object.
 */
package db;

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    /**
     * Holds the caller's array, not a copy, so later changes to that array affect binding; null
     * binds nothing.
     */
    private final Object[] bindArgs;
    private final String sql;

    public SimpleSQLiteQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * Passes null arguments, so bindTo binds no values.
     */
    public SimpleSQLiteQuery(String sql) {
        this(sql, null);
    }

    /**
     * Checks run in order and the first match wins; every integer type widens to long and Float
     * widens to double, e.g. Integer 7 binds as 7L and 1.5f as 1.5.
     */
    private static void bindArgument(SupportSQLiteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(index, (double) ((Float) arg).floatValue());
        } else if (arg instanceof Double) {
            program.bindDouble(index, ((Double) arg).doubleValue());
        } else if (arg instanceof Long) {
            program.bindLong(index, ((Long) arg).longValue());
        } else if (arg instanceof Integer) {
            program.bindLong(index, (long) ((Integer) arg).intValue());
        } else if (arg instanceof Short) {
            program.bindLong(index, (long) ((Short) arg).shortValue());
        } else if (arg instanceof Byte) {
            program.bindLong(index, (long) ((Byte) arg).byteValue());
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            // Booleans become integers: true binds 1 and false binds 0.
            program.bindLong(index, ((Boolean) arg).booleanValue() ? 1 : 0);
        } else {
            // Any other type, such as a Character or a Date, stops the whole bind with
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    // Bind indexes are 1-based.
    public static void bindAll(SupportSQLiteProgram program, Object[] bindArgs) {
        if (bindArgs != null) {
            // Element i goes to placeholder i + 1, so for "WHERE a = ? AND b = ?" the array is {a,
            // b}.
            for (int i = 0; i < bindArgs.length; i++) {
                bindArgument(program, i + 1, bindArgs[i]);
            }
        }
    }

    @Override // db.SupportSQLiteQuery
    public void bindTo(SupportSQLiteProgram statement) {
        bindAll(statement, this.bindArgs);
    }

    @Override // db.SupportSQLiteQuery
    public String getSql() {
        return this.sql;
    }
}
