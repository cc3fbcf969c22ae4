// Stands in for couchbase-lite-android's SQLite storage engine (a native SQLite build): the same calls on sqlite-jdbc.
package com.couchbase.lite.android;

import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;
import org.sqlite.JDBC;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One JDBC connection; a transaction holds the lock from begin to end, so other threads wait for
 * it as they wait for the primary connection on Android.
 */
public class JdbcSQLiteStorageEngine implements SQLiteStorageEngine {
    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};
    private final ReentrantLock mLock = new ReentrantLock();
    private Connection mConnection;
    private boolean mTransactionSuccessful;

    private interface Op<T> {
        T run() throws java.sql.SQLException;
    }

    private <T> T locked(Op<T> op) {
        mLock.lock();
        try {
            return op.run();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getErrorCode() & 0xff, e);
        } finally {
            mLock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = mConnection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private int executeUpdate(final String sql, final Object[] args) {
        return locked(() -> {
            try (PreparedStatement statement = prepare(sql, args)) {
                statement.execute();
                return statement.getUpdateCount();
            }
        });
    }

    @Override
    public boolean open(final String path, SymmetricKey encryptionKey) throws SQLException {
        return locked(() -> {
            mConnection = JDBC.createConnection("jdbc:sqlite:" + path, new Properties());
            Collation.create(mConnection, "REVID", new Collation() {
                @Override
                protected int xCompare(String revId1, String revId2) {
                    return RevisionInternal.CBLCollateRevIDs(revId1, revId2);
                }
            });
            Collation.create(mConnection, "JSON", new JsonCollation(JsonCollation.UNICODE));
            Collation.create(mConnection, "JSON_ASCII", new JsonCollation(JsonCollation.ASCII));
            Collation.create(mConnection, "JSON_RAW", new JsonCollation(JsonCollation.RAW));
            return true;
        });
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        cursor.moveToNext();
        return cursor.getInt(0);
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public void beginTransaction() {
        mLock.lock();
        mTransactionSuccessful = false;
        try {
            // Nested transactions fail here. The same thread re-enters the lock, SQLite rejects
            // the second BEGIN, and this throws. Android's SQLiteDatabase nests them instead and
            // commits only when the outermost one ends with every level marked successful.
            execSQL("BEGIN");
        } catch (SQLException e) {
            mLock.unlock();
            throw e;
        }
    }

    @Override
    public void endTransaction() {
        try {
            execSQL(mTransactionSuccessful ? "COMMIT" : "ROLLBACK");
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        mTransactionSuccessful = true;
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        executeUpdate(sql, null);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        executeUpdate(sql, bindArgs);
    }

    /** Reads all rows at once, so no statement stays open on the shared connection. */
    @Override
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        return locked(() -> {
            List<Object[]> rows = new ArrayList<>();
            try (PreparedStatement statement = prepare(sql, selectionArgs)) {
                if (statement.execute()) {
                    ResultSet resultSet = statement.getResultSet();
                    int columns = resultSet.getMetaData().getColumnCount();
                    while (resultSet.next()) {
                        Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
            return new RowsCursor(rows);
        });
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /** Returns the new row id, or -1 when no row was inserted. */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        // nullColumnHack is ignored. With empty values the SQL gets empty column and value lists,
        // which SQLite rejects, whereas Android's SQLiteDatabase then inserts a NULL into the
        // nullColumnHack column.
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        final List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            columns.append(args.isEmpty() ? "" : ",").append(value.getKey());
            marks.append(args.isEmpty() ? "?" : ",?");
            args.add(value.getValue());
        }
        final String sql = "INSERT" + CONFLICT_VALUES[conflictAlgorithm] + " INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
        return locked(() -> {
            if (executeUpdate(sql, args.toArray()) == 0) {
                return -1L;
            }
            Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
            cursor.moveToNext();
            return cursor.getLong(0);
        });
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(value.getKey()).append("=?");
            args.add(value.getValue());
        }
        return executeUpdate(where(sql, whereClause, whereArgs, args), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        List<Object> args = new ArrayList<>();
        return executeUpdate(where(new StringBuilder("DELETE FROM ").append(table), whereClause, whereArgs, args), args.toArray());
    }

    private static String where(StringBuilder sql, String whereClause, String[] whereArgs, List<Object> args) {
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause);
        }
        if (whereArgs != null) {
            args.addAll(Arrays.asList(whereArgs));
        }
        return sql.toString();
    }

    @Override
    public void close() {
        locked(() -> {
            mConnection.close();
            mConnection = null;
            return null;
        });
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    /** Android cursor semantics over rows read in advance: starts before the first row. */
    private static class RowsCursor implements Cursor {
        private final List<Object[]> mRows;
        private int mPosition = -1;

        RowsCursor(List<Object[]> rows) {
            mRows = rows;
        }

        @Override
        public boolean moveToNext() {
            mPosition = Math.min(mPosition + 1, mRows.size());
            return mPosition < mRows.size();
        }

        @Override
        public boolean isAfterLast() {
            return mPosition >= mRows.size();
        }

        private Object get(int column) {
            return mRows.get(mPosition)[column];
        }

        @Override
        public String getString(int column) {
            Object value = get(column);
            // A BLOB is decoded as UTF-8 text here, while Android's cursor throws when asked for a
            // BLOB as a string.
            return value == null ? null : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = get(column);
            // Text that is not a plain decimal integer throws NumberFormatException here.
            // Android's cursor converts it the way SQLite does instead, so "12abc" gives 12 and
            // "abc" gives 0.
            return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(getString(column));
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = get(column);
            return value == null || value instanceof byte[] ? (byte[]) value : getString(column).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isNull(int column) {
            return get(column) == null;
        }
    }
}
