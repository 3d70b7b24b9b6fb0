/*
 * Stand-in for LiteOrm's QueryBuilder (litesuits ORM, not served): the rows of one class whose
 * columns equal the given values; each value is handed to SQLite as a parameter.
 */
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private final StringBuilder where = new StringBuilder();
    private final List<String> whereArgs = new ArrayList<>();

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        where.append(column).append("=?");
        whereArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        where.append(" AND ");
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public String getWhereClause() {
        return where.length() == 0 ? "" : " WHERE " + where;
    }

    public String[] getWhereArgs() {
        return whereArgs.toArray(new String[0]);
    }
}
