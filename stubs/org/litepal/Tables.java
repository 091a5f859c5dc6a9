// Stand-in for the LitePal ORM: maps model classes to SQLite tables (one column per field) and runs the SQL.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Tables {

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<>();

    private Tables() {
    }

    static synchronized void open(Context context) {
        // Database name and version are fixed here and onUpgrade does nothing; LitePal reads both
        // from litepal.xml and upgrades the tables when the version rises.
        helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        created.clear();
    }

    /** Inserts the model when its id is 0 (setting the new id), otherwise updates the row with its id. */
    public static boolean save(LitePalSupport model) {
        Class<?> type = model.getClass();
        SQLiteDatabase db = db(type);
        Field idField = null;
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field f : fields(type)) {
            if (f.getName().equals("id")) {
                idField = f;
            } else {
                columns.add(quote(column(f)));
                values.add(toSql(get(f, model)));
            }
        }
        // Needs the model to declare a numeric field named id; LitePal keeps the id in
        // LitePalSupport itself, so its models need not declare one.
        long id = ((Number) get(idField, model)).longValue();
        if (id == 0) {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            String sql = "INSERT INTO " + quote(type.getSimpleName())
                    + " (" + String.join(",", columns) + ") VALUES (" + marks + ")";
            long rowId;
            try (SQLiteStatement statement = compile(db, sql, values.toArray())) {
                rowId = statement.executeInsert();
            }
            if (rowId == -1) {
                return false;
            }
            set(idField, model, rowId);
            return true;
        }
        StringBuilder sets = new StringBuilder();
        for (String column : columns) {
            sets.append(sets.length() == 0 ? "" : ",").append(column).append("=?");
        }
        values.add(id);
        String sql = "UPDATE " + quote(type.getSimpleName()) + " SET " + sets + " WHERE id=?";
        try (SQLiteStatement statement = compile(db, sql, values.toArray())) {
            return statement.executeUpdateDelete() > 0;
        }
    }

    /** Rows of the model's table as new objects; where, args, order and limit may be null. */
    static <T> List<T> query(Class<T> type, String where, String[] args, String order, Integer limit) {
        SQLiteDatabase db = db(type);
        String sql = "SELECT * FROM " + quote(type.getSimpleName())
                + (where != null ? " WHERE " + where : "")
                + " ORDER BY " + (order != null ? order : "id")
                + (limit != null ? " LIMIT " + limit : "");
        List<Field> fields = fields(type);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                list.add(read(type, fields, cursor));
            }
        }
        return list;
    }

    /** Deletes the matching rows (all rows when where is null) and returns how many. */
    static int delete(Class<?> type, String where, String[] args) {
        SQLiteDatabase db = db(type);
        String sql = "DELETE FROM " + quote(type.getSimpleName()) + (where != null ? " WHERE " + where : "");
        try (SQLiteStatement statement = compile(db, sql, args)) {
            return statement.executeUpdateDelete();
        }
    }

    /** The database, with the table for this model class created on first use. */
    private static synchronized SQLiteDatabase db(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each class's table is made on its first use after open; since CREATE TABLE IF NOT EXISTS
        // leaves an existing table alone, a field added to a model later gets no column here,
        // where LitePal would add it on upgrade.
        if (!created.contains(type)) {
            createTable(db, type);
            created.add(type);
        }
        return db;
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = quote(type.getSimpleName());
        List<Field> fields = fields(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            if (!f.getName().equals("id")) {
                sql.append(", ").append(quote(column(f))).append(' ').append(sqlType(f.getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    /** Stored fields: non-static, non-transient fields of a supported type, up to LitePalSupport. */
    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * Only String, int, long, boolean, Date and byte[] fields are stored by this stub; LitePal
     * also maps float, double, short, char and the wrapper types, which fields() here skips
     * without notice.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == long.class || t == boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** Field value as a value SQLite can bind: dates become millis, booleans 1/0. */
    private static Object toSql(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value;
    }

    private static Object fromSql(Class<?> t, Cursor cursor, int i) {
        if (t == String.class) {
            return cursor.getString(i);
        }
        if (t == int.class) {
            return cursor.getInt(i);
        }
        if (t == long.class) {
            return cursor.getLong(i);
        }
        if (t == boolean.class) {
            return cursor.getLong(i) != 0;
        }
        if (t == Date.class) {
            return new Date(cursor.getLong(i));
        }
        return cursor.getBlob(i);
    }

    private static <T> T read(Class<T> type, List<Field> fields, Cursor cursor) {
        T model;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Field f : fields) {
            int i = cursor.getColumnIndex(column(f));
            if (i < 0 || (cursor.isNull(i) && f.getType().isPrimitive())) {
                continue;
            }
            set(f, model, cursor.isNull(i) ? null : fromSql(f.getType(), cursor, i));
        }
        return model;
    }

    private static SQLiteStatement compile(SQLiteDatabase db, String sql, Object[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
        }
        return statement;
    }

    private static Object get(Field f, Object model) {
        try {
            return f.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field f, Object model, Object value) {
        try {
            f.set(model, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
