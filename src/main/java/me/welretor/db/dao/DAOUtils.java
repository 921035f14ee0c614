/*
 * Turns models and projections into SQL pieces. toContentValues maps a model's fields to columns
 * by reflection, toColumnName derives each column name, and getColumsfromProj builds a SELECT
 * column list.
 */
package me.welretor.db.dao;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/** Helpers shared by the DAOs and the provider. */
public class DAOUtils {

    private DAOUtils() {
    }

    /** The column list of a raw SELECT: the projection comma-joined, or "*" when there is none. */
    public static String getColumsfromProj(String[] projection) {
        // Example: {"id", "name"} gives "id, name".
        if (projection == null || projection.length == 0) {
            return "*";
        }
        StringBuilder columns = new StringBuilder();
        for (String column : projection) {
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(column);
        }
        return columns.toString();
    }

    /**
     * One row for a model: every non-null field of a simple type (text, number, boolean, date,
     * enum), superclass fields included, under its column name (mFilterGroupId -> filter_group_id).
     * Nested objects and lists are left out.
     */
    public static ContentValues toContentValues(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        // Walks from the concrete class up. A subclass field therefore wins over a superclass
        // field that maps to the same column, because the containsKey check below skips the later
        // one.
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Synthetic, static and transient fields never become columns.
                if (field.isSynthetic() || (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                // Needed to read private fields such as mName.
                field.setAccessible(true);
                Object value = field.get(model);
                String column = toColumnName(field.getName());
                if (value == null || values.containsKey(column)) {
                    continue;
                }
                if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof String || value instanceof Enum) {
                    values.put(column, value.toString());
                }
            }
        }
        return values;
    }

    /** mFilterGroupId or filterGroupId -> filter_group_id. */
    static String toColumnName(String fieldName) {
        // Only an m followed by a capital is stripped, so "mode" stays "mode". Examples: item2Id
        // gives item2_id, and userID gives user_id, because no lowercase letter or digit comes
        // before the D.
        String name = fieldName.matches("m[A-Z].*") ? fieldName.substring(1) : fieldName;
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
    }
}
