/*
 * Holds the Room schema migrations for the stat database, which Room applies one step at a time
 * from the stored version up to the current one. Version 2 adds the 'conn' table keyed on
 * server_ip and port. Version 3 drops it and creates 'conns' keyed on server_ip alone. Version 4
 * removes 'stat_cache'.
 */
package co.mellevel.lib.stat;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class StatRoomDatabase extends RoomDatabase {

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String sql = "CREATE TABLE IF NOT EXISTS 'conn' " +
                    "("
                    + "'server_ip' TEXT NOT NULL, "
                    + "'port' INTEGER NOT NULL, "
                    + "'protocol' TEXT, "
                    + "'score' INTEGER NOT NULL, "
                    + "'server_area' TEXT, "
                    + "'conn_times' INTEGER NOT NULL, "
                    + "'is_changed' INTEGER NOT NULL, "
                    + "PRIMARY KEY('server_ip', 'port')"
                    + ")";
            database.execSQL(sql);
            // Room checks the migrated schema against its entity definitions, so the column types,
            // nullability and this index name must match those entities.
            database.execSQL("CREATE UNIQUE INDEX 'index_conn_server_ip_port' ON 'conn' ('server_ip', 'port')");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Dropping 'conn' discards its rows; nothing is copied into 'conns'.
            database.execSQL("DROP TABLE IF EXISTS 'conn'");
            String sql = "CREATE TABLE IF NOT EXISTS 'conns' " +
                    "("
                    + "'server_ip' TEXT NOT NULL, "
                    + "'score' INTEGER NOT NULL, "
                    + "'server_attribute' TEXT, "
                    + "'conn_times' INTEGER NOT NULL, "
                    + "'is_changed' INTEGER NOT NULL, "
                    + "PRIMARY KEY('server_ip')"
                    + ")";

            database.execSQL(sql);

        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // IF EXISTS lets the step succeed even when the table was never created.
            database.execSQL("DROP TABLE IF EXISTS 'stat_cache'");
        }
    };
}
