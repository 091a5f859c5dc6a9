// Stand-in for the LitePal ORM: the static entry point (initialize, queries and deletes by model class).
package org.litepal;

import android.content.Context;

import java.util.List;

public class LitePal {

    private LitePal() {
    }

    /** Opens (or creates) the database file; called once by the Application. */
    public static void initialize(Context context) {
        Tables.open(context.getApplicationContext());
    }

    /** conditions[0] is the where clause with ?s, the rest are its arguments. */
    public static Query where(String... conditions) {
        return new Query(conditions, null);
    }

    public static Query order(String order) {
        return new Query(new String[0], order);
    }

    /** The row with this id, or null. */
    public static <T> T find(Class<T> type, long id) {
        List<T> list = Tables.query(type, "id=?", new String[] {String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** All rows, in id order. */
    public static <T> List<T> findAll(Class<T> type) {
        return Tables.query(type, null, null, null, null);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> type, long id) {
        return Tables.delete(type, "id=?", new String[] {String.valueOf(id)});
    }

    /** Deletes the rows matching the conditions, or all rows when there are none. */
    public static int deleteAll(Class<?> type, String... conditions) {
        return Tables.delete(type, Query.clause(conditions), Query.args(conditions));
    }
}
