// Stand-in for ActiveAndroid's Model: a row of the model's table, kept by its "Id" column; the
// public fields annotated with Column are its columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once it has an id; returns the id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getClass().getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                Object value = field.get(this);
                if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
                // In this stub every value goes in as its text, a Boolean as 1 or 0, and a field
                // holding another Model is stored as that text; ActiveAndroid's own Model stores
                // such a field as the referenced row's id.
                values.put(column.name(), value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (id == null)
            id = ActiveAndroid.database(getClass()).insert(table, null, values);
        else
            ActiveAndroid.database(getClass()).update(table, values, "Id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    public final void delete() {
        ActiveAndroid.database(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?", new String[]{String.valueOf(id)});
    }

    /** Fills the id and the columns from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : getClass().getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) continue;
            int i = cursor.getColumnIndexOrThrow(column.name());
            Class<?> t = field.getType();
            if (cursor.isNull(i) && !t.isPrimitive()) field.set(this, null);
            else if (t == String.class) field.set(this, cursor.getString(i));
            else if (t == long.class || t == Long.class) field.set(this, cursor.getLong(i));
            else if (t == int.class || t == Integer.class) field.set(this, cursor.getInt(i));
            else if (t == double.class || t == Double.class) field.set(this, cursor.getDouble(i));
            else if (t == float.class || t == Float.class) field.set(this, cursor.getFloat(i));
            else if (t == boolean.class || t == Boolean.class) field.set(this, cursor.getInt(i) != 0);
        }
    }
}
