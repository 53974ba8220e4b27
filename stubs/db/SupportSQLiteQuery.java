// Stand-in for androidx.sqlite.db.SupportSQLiteQuery (androidx.sqlite is an AAR; the db/ copy names it in package db): only the members this app calls.
package db;

public interface SupportSQLiteQuery {

    String getSql();

    void bindTo(SupportSQLiteProgram program);
}
