/*
 * Reads and writes the AppSettings table. Save inserts or replaces a row, update rewrites the row
 * with the same id, delete empties the table, and get reads back at most one row. Insert and
 * update share bindSettings, so both statements take the seven columns at the same placeholder
 * positions, and update adds the id again as its eighth, WHERE placeholder. The menu and the
 * notification settings pass through the Converter in both directions, and each write runs in its
 * own transaction.
 */
package com.synovik.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.synovik.database.Converter;
import com.synovik.model.AppSettings;

/**
 * Maps the single AppSettings row (id 123) to and from its table. The menu SparseArray and the
 * notification settings go through Converter; a null notification setting is stored as NULL.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppSettingsDao_Impl implements AppSettingsDao {
    // Seven SET assignments whose placeholders 1 to 7 follow the order in which bindSettings fills
    // them; the UPDATE appends WHERE `id` = ? as placeholder 8.
    private static final String COLUMNS = "`id` = ?,`logo` = ?,`background` = ?,`defaultMenu` = ?,`menu` = ?,`notificationSettings` = ?,`globalSubshopLogin` = ?";

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AppSettings> __insertionAdapterOfAppSettings;

    private final EntityDeletionOrUpdateAdapter<AppSettings> __updateAdapterOfAppSettings;

    // One Converter per DAO, used for the menu and notification settings columns on both write and
    // read.
    private final Converter __converter = new Converter();

    private final SharedSQLiteStatement __preparedStmtOfDeleteAppSettings;

    public AppSettingsDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE: saving a row whose id already exists deletes the old row and writes
        // the new one instead of failing.
        this.__insertionAdapterOfAppSettings = new EntityInsertionAdapter<AppSettings>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "INSERT OR REPLACE INTO `AppSettings` (`id`,`logo`,`background`,`defaultMenu`,`menu`,`notificationSettings`,`globalSubshopLogin`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final AppSettings value) {
                bindSettings(stmt, value);
            }
        };
        this.__updateAdapterOfAppSettings = new EntityDeletionOrUpdateAdapter<AppSettings>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // SET and WHERE both receive value.getId(), so the update never changes a row's
                // id. If no row has that id, nothing is written.
                return "UPDATE OR REPLACE `AppSettings` SET " + COLUMNS + " WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final AppSettings value) {
                bindSettings(stmt, value);
                stmt.bindLong(8, value.getId());
            }
        };
        // Removes every row, whatever its id.
        this.__preparedStmtOfDeleteAppSettings = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM AppSettings";
            }
        };
    }

    // Logo, background and the converted menu go to bindString without a null check, matching
    // their NOT NULL columns; only the notification settings may be NULL. The boolean is stored as
    // an integer, with true becoming 1 and false 0.
    private void bindSettings(final SupportSQLiteStatement stmt, final AppSettings value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getLogo());
        stmt.bindString(3, value.getBackground());
        stmt.bindLong(4, value.getDefaultMenu());
        stmt.bindString(5, __converter.sparseArrayToString(value.getMenu()));
        if (value.getNotificationSettings() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, __converter.notificationSettingsToString(value.getNotificationSettings()));
        }
        stmt.bindLong(7, value.getGlobalSubshopLogin() ? 1 : 0);
    }

    @Override
    public void saveAppSettings(final AppSettings appSettings) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppSettings.insert(appSettings);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateAppSettings(final AppSettings appSettings) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfAppSettings.handle(appSettings);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAppSettings() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally, after
        // endTransaction, so it returns for reuse whether the delete succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAppSettings.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAppSettings.release(_stmt);
        }
    }

    @Override
    public AppSettings getAppSettings() {
        // The query has no ORDER BY, so if the table holds more than one row, the row returned is
        // whichever SQLite yields first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AppSettings LIMIT 1", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An empty table gives null rather than a default AppSettings.
            if (!_cursor.moveToFirst()) {
                return null;
            }
            final AppSettings _result = new AppSettings();
            _result.setId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
            _result.setLogo(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "logo")));
            _result.setBackground(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background")));
            _result.setDefaultMenu(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "defaultMenu")));
            _result.setMenu(__converter.stringToSparseArray(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "menu"))));
            final int _cursorIndexOfNotificationSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationSettings");
            // A NULL column skips the setter, so notificationSettings keeps whatever a new
            // AppSettings holds.
            if (!_cursor.isNull(_cursorIndexOfNotificationSettings)) {
                _result.setNotificationSettings(__converter.stringToNotificationSettings(_cursor.getString(_cursorIndexOfNotificationSettings)));
            }
            // Any non-zero value reads as true, mirroring the 1 or 0 written by bindSettings.
            _result.setGlobalSubshopLogin(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "globalSubshopLogin")) != 0);
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed before the query returns to Room's pool, on both the return
            // path and the exception path.
            _statement.release();
        }
    }
}
