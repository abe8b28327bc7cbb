// Stand-in for ActiveAndroid's Select query: new Select().from(type).where(..).orderBy(..) and
// execute() or executeSingle() read real rows of the model's table.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }

    public static final class From {
        private final Class<? extends Model> type;
        private String where, orderBy;
        private final List<String> args = new ArrayList<>();

        From(Class<? extends Model> type) {
            this.type = type;
        }

        public From where(String clause, Object... values) {
            where = clause;
            for (Object value : values) args.add(String.valueOf(value));
            return this;
        }

        public From orderBy(String order) {
            orderBy = order;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends Model> List<T> execute() {
            List<T> rows = new ArrayList<>();
            try (Cursor cursor = ActiveAndroid.query(type, where, args.toArray(new String[0]), orderBy)) {
                while (cursor.moveToNext()) {
                    T row = (T) type.getDeclaredConstructor().newInstance();
                    row.loadFromCursor(cursor);
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return rows;
        }

        public <T extends Model> T executeSingle() {
            // This stub reads every matching row and returns the first, whereas ActiveAndroid's
            // own executeSingle limits its query to one row.
            List<T> rows = execute();
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
