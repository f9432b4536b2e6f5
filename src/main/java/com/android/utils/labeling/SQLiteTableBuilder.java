/*
 * Builds a CREATE TABLE statement step by step and runs it on the given database. The column list
 * is left open until createTable adds the closing parenthesis.
 */
package com.android.utils.labeling;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Builds and runs a CREATE TABLE statement. Column types are the {@link Cursor} field types
 * (1 = INTEGER, 2 = REAL, 3 = TEXT, 4 = BLOB).
 */
public class SQLiteTableBuilder {

    private final SQLiteDatabase database;
    private final StringBuilder statement = new StringBuilder();
    /**
     * Decides whether a comma must come before the next column.
     */
    private boolean hasColumns;

    public SQLiteTableBuilder(SQLiteDatabase database, String tableName) {
        this.database = database;
        // Starts the statement with the open parenthesis; the columns follow it.
        statement.append("CREATE TABLE ").append(tableName).append(" (");
    }

    public SQLiteTableBuilder addColumn(String name, int type) {
        return addColumn(name, type, false);
    }

    public SQLiteTableBuilder addColumn(String name, int type, boolean primaryKey) {
        // Example: addColumn("_id", 1, true) then addColumn("text", 3) builds "CREATE TABLE labels
        // (_id INTEGER PRIMARY KEY, text TEXT".
        if (hasColumns) {
            statement.append(", ");
        }
        statement.append(name).append(' ').append(typeName(type));
        if (primaryKey) {
            statement.append(" PRIMARY KEY");
        }
        hasColumns = true;
        return this;
    }

    public void createTable() {
        // The closing parenthesis is added to the string being run, not stored, so the builder's
        // text stays open.
        database.execSQL(statement.toString() + ")");
    }

    private static String typeName(int type) {
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                return "INTEGER";
            case Cursor.FIELD_TYPE_FLOAT:
                return "REAL";
            case Cursor.FIELD_TYPE_STRING:
                return "TEXT";
            case Cursor.FIELD_TYPE_BLOB:
                return "BLOB";
            default:
                // Any other code, such as Cursor.FIELD_TYPE_NULL (0), throws before anything is
                // appended.
                throw new IllegalArgumentException("Unknown column type: " + type);
        }
    }
}
