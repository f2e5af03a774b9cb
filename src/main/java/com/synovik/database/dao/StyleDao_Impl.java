/*
 * Writes and reads the Style table. insertStyles stores a list in one transaction, deleteStyles
 * removes every row, and getStylesForLanguage returns the rows for one language code as new Style
 * objects. Each write runs in its own transaction, and each statement goes back to Room for reuse
 * once it is done.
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

import com.synovik.model.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the Style model to and from its table; backgroundColor is the column background_color.
 * Every row from the config carries id 0, so the id is bound as nullif(?, 0) and SQLite gives each
 * new row its own key.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StyleDao_Impl implements StyleDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Style> __insertionAdapterOfStyle;

    private final SharedSQLiteStatement __preparedStmtOfDeleteStyles;

    public StyleDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStyle = new EntityInsertionAdapter<Style>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The column list puts background_color fifth and size sixth, unlike the table's
                // own order, and bind follows this list rather than the CREATE text. A zero id
                // becomes NULL through nullif, so SQLite assigns a new AUTOINCREMENT key; a
                // non-zero id replaces the stored row with that key.
                return "INSERT OR REPLACE INTO `Style` (`id`,`name`,`font`,`color`,`background_color`,`size`,`languageCode`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Style value) {
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, value.getName());
                stmt.bindLong(3, value.getFont());
                stmt.bindLong(4, value.getColor());
                // backgroundColor is the only nullable field here. A null value is stored as NULL
                // rather than 0, so "no colour" and colour 0 stay distinct when read back.
                if (value.getBackgroundColor() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getBackgroundColor());
                }
                // The REAL column is written through bindDouble and read back with getFloat, so it
                // returns at float precision.
                stmt.bindDouble(6, value.getSize());
                stmt.bindString(7, value.getLanguageCode());
            }
        };
        this.__preparedStmtOfDeleteStyles = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM Style";
            }
        };
    }

    @Override
    public void insertStyles(final List<Style> styles) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list goes in within one transaction, so a failure partway through leaves
            // none of it stored.
            __insertionAdapterOfStyle.insert(styles);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteStyles() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally after it ends, so the shared
        // statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStyles.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteStyles.release(_stmt);
        }
    }

    @Override
    public List<Style> getStylesForLanguage(final String language) {
        final String _sql = "SELECT * FROM Style WHERE languageCode = ?";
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
            final int _cursorIndexOfFont = CursorUtil.getColumnIndexOrThrow(_cursor, "font");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "background_color");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
            // The list is sized from the cursor count; no matching rows gives an empty list.
            final List<Style> _result = new ArrayList<Style>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Style _item = new Style();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setFont(_cursor.getInt(_cursorIndexOfFont));
                _item.setColor(_cursor.getInt(_cursorIndexOfColor));
                // A NULL column (rows from before version 3) reads back as null.
                _item.setBackgroundColor(_cursor.isNull(_cursorIndexOfBackgroundColor) ? null : _cursor.getInt(_cursorIndexOfBackgroundColor));
                _item.setSize(_cursor.getFloat(_cursorIndexOfSize));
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
