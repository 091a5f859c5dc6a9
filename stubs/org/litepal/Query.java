// Stand-in for the LitePal ORM: a pending query (where clause and order) that find/findFirst run.
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class Query {

    private final String[] conditions;
    private final String order;

    Query(String[] conditions, String order) {
        this.conditions = conditions;
        this.order = order;
    }

    /** All matching rows as a new, changeable list. */
    public <T> List<T> find(Class<T> type) {
        return Tables.query(type, clause(conditions), args(conditions), order, null);
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Class<T> type) {
        List<T> list = Tables.query(type, clause(conditions), args(conditions), order, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    static String clause(String[] conditions) {
        return conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions.length <= 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
