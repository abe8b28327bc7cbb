// Stand-in for ActiveAndroid (not served by Maven Central): opens the app's SQLite database and
// creates each model's table from its Table and Column annotations on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    public static synchronized void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        created.clear();
    }

    /** The database with the model's table, created with an "Id" key and one column a field. */
    static synchronized SQLiteDatabase database(Class<?> type) {
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : type.getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                Class<?> t = field.getType();
                sql.append(", ").append(column.name()).append(t == String.class ? " TEXT"
                        : t == double.class || t == float.class ? " REAL" : " INTEGER");
            }
            database.execSQL(sql.append(")").toString());
        }
        return database;
    }

    public static Cursor query(Class<?> type, String where, String[] args, String orderBy) {
        return database(type).query(tableName(type), null, where, args, null, null, orderBy);
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }
}
