/*
 * Writes and reads the strings table. insertStrings stores a list in one transaction,
 * deleteStrings removes every row, and getStringsForLanguage returns the rows for one language
 * code as new Strings objects. Each write runs in its own transaction, and each statement goes
 * back to Room for reuse once it is done.
 */
package com.synovik.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.synovik.model.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the Strings model to and from the strings table. Every row from the config carries id 0, so
 * the id is bound as nullif(?, 0) and SQLite gives each new row its own key.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StringsDao_Impl implements StringsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Strings> __insertionAdapterOfStrings;

    private final SharedSQLiteStatement __preparedStmtOfDeleteStrings;

    public StringsDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStrings = new EntityInsertionAdapter<Strings>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // An id of 0 becomes NULL through nullif, so SQLite picks a new key. Any other id,
                // such as 5, is kept, and INSERT OR REPLACE overwrites the stored row 5. Because
                // the key is AUTOINCREMENT, new keys keep rising past earlier ones even after
                // deleteStrings.
                return "INSERT OR REPLACE INTO `strings` (`id`,`name`,`defaultValue`,`value`,`style`,`languageCode`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Strings value) {
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, value.getName());
                stmt.bindString(3, value.getDefaultValue());
                stmt.bindString(4, value.getValue());
                stmt.bindString(5, value.getStyle());
                stmt.bindString(6, value.getLanguageCode());
            }
        };
        this.__preparedStmtOfDeleteStrings = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM strings";
            }
        };
    }

    @Override
    public void insertStrings(final List<Strings> strings) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All rows of the list go in within one transaction, so a failing row leaves none of
            // them stored.
            __insertionAdapterOfStrings.insert(strings);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteStrings() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally after it ends, so the shared
        // statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStrings.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteStrings.release(_stmt);
        }
    }

    @Override
    public List<Strings> getStringsForLanguage(final String language) {
        final String _sql = "SELECT * FROM strings WHERE languageCode = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null language binds NULL, and languageCode = NULL is never true in SQL, so the result
        // is then an empty list.
        if (language == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, language);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefaultValue = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultValue");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
            final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
            // The list is sized from the cursor count; no matching rows gives an empty list.
            final List<Strings> _result = new ArrayList<Strings>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Strings _item = new Strings();
                // The id read back is the key SQLite assigned, not the 0 the row may have been
                // inserted with.
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setDefaultValue(_cursor.getString(_cursorIndexOfDefaultValue));
                _item.setValue(_cursor.getString(_cursorIndexOfValue));
                _item.setStyle(_cursor.getString(_cursorIndexOfStyle));
                _item.setLanguageCode(_cursor.getString(_cursorIndexOfLanguageCode));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Closed and released in finally, cursor first, so the pooled query is returned on
            // every path.
            _statement.release();
        }
    }
}
