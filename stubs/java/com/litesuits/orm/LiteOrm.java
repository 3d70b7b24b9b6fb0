/*
 * Stand-in for LiteOrm (litesuits ORM, not served; this app used a build of it that opened
 * SQLCipher databases): maps classes marked @Table, and their fields marked @Column, onto tables
 * of Android's SQLite. It cannot do SQLCipher here: the password is ignored and the database is
 * plain SQLite.
 */
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LiteOrm {

    private static final String TAG = "LiteOrm";

    private final SQLiteDatabase database;
    private boolean debugged;

    private LiteOrm(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens, or makes, the database of that name in the app's database folder.
     */
    public static LiteOrm newSingleInstance(Context context, String dbName, String password) {
        return new LiteOrm(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> type = builder.getQueryClass();
        String sql = "SELECT * FROM " + tableName(type) + builder.getWhereClause();
        log(sql);
        ArrayList<T> rows = new ArrayList<>();
        if (!tableExists(type)) {
            return rows;
        }
        try (Cursor cursor = database.rawQuery(sql, builder.getWhereArgs())) {
            while (cursor.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(row, read(cursor, index, field.getType()));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type + " cannot be made from a row", e);
        }
        return rows;
    }

    /**
     * Adds the entity as a row, making its table first where there is none.
     */
    public long insert(Object entity) {
        Class<?> type = entity.getClass();
        createTableIfMissing(type);
        ContentValues values = new ContentValues();
        for (Field field : columns(type)) {
            Object value = get(field, entity);
            if (value instanceof Boolean) {
                values.put(columnName(field), (Boolean) value ? 1 : 0);
            } else if (value != null) {
                values.put(columnName(field), String.valueOf(value));
            }
        }
        log("INSERT INTO " + tableName(type) + " " + values);
        return database.insert(tableName(type), null, values);
    }

    /**
     * Deletes the rows whose columns all equal those of each entity.
     */
    public int delete(Collection<?> entities) {
        // This stub matches each entity's row on every @Column field, so a row that differs in any
        // one column is kept, while LiteOrm deletes by the entity's primary key.
        int count = 0;
        for (Object entity : entities) {
            Class<?> type = entity.getClass();
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<>();
            for (Field field : columns(type)) {
                Object value = get(field, entity);
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                if (value == null) {
                    where.append(columnName(field)).append(" IS NULL");
                } else {
                    where.append(columnName(field)).append("=?");
                    args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
                }
            }
            log("DELETE FROM " + tableName(type) + " WHERE " + where + " " + args);
            count += database.delete(tableName(type), where.toString(), args.toArray(new String[0]));
        }
        return count;
    }

    private void log(String message) {
        if (debugged) {
            Log.d(TAG, message);
        }
    }

    private boolean tableExists(Class<?> type) {
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName(type)})) {
            return cursor.moveToFirst();
        }
    }

    private void createTableIfMissing(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type)).append(" (");
        List<Field> fields = columns(type);
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columnName(fields.get(i))).append(' ').append(sqlType(fields.get(i).getType()));
        }
        database.execSQL(sql.append(')').toString());
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table == null ? type.getSimpleName() : table.value();
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).value();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class || type == Integer.class || type == Long.class) {
            return "INTEGER";
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        return cursor.getString(index);
    }
}
