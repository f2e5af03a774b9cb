/*
 * Stores and queries NNP rows. insertNNPs writes a list in one transaction, clearNNPs empties the
 * table, and four readers filter by type and by a validity window around a given time. WINDOW
 * carries two placeholders that windowQuery binds to the same time. One-shot readers go through
 * query, while getProducts and getNews wrap the same read in LiveData that reruns when the NNP
 * table changes. All readers share read, which maps each row onto a new NNP and decodes its
 * content through the Converter.
 */
package com.synovik.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.synovik.database.Converter;
import com.synovik.model.NNP;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps the NNP model to and from its table. The @Query texts of NnpDao name columns NNP lacks;
 * they are read onto NNP's own fields: isProduct = 1 is the type 'product', isProduct = 0 every
 * other type, contentValidFrom / contentValidBefore are valid_from / valid_until (from excluded,
 * until included), isDynamicProduct has no field and falls away, and viewOrder is NNPID.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NnpDao_Impl implements NnpDao {
    // A row counts at time t when valid_from < t and valid_until >= t. For example, with
    // valid_from 100 and valid_until 200, t = 100 and t = 201 fall outside the window, while t =
    // 150 and t = 200 fall inside.
    private static final String WINDOW = "valid_from < ? AND valid_until >= ?";

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NNP> __insertionAdapterOfNNP;

    private final Converter __converter = new Converter();

    private final SharedSQLiteStatement __preparedStmtOfClearNNPs;

    public NnpDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNNP = new EntityInsertionAdapter<NNP>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Keyed on NNPID, so a row with an NNPID already stored replaces the stored row;
                // within one list, a later duplicate overwrites an earlier one.
                return "INSERT OR REPLACE INTO `NNP` (`NNPID`,`type`,`valid_from`,`valid_until`,`timestamp`,`content`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final NNP value) {
                stmt.bindLong(1, value.getNNPID());
                stmt.bindString(2, value.getType());
                stmt.bindLong(3, value.getValid_from());
                stmt.bindLong(4, value.getValid_until());
                stmt.bindLong(5, value.getTimestamp());
                if (value.getContent() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, __converter.contentToString(value.getContent()));
                }
            }
        };
        this.__preparedStmtOfClearNNPs = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM NNP";
            }
        };
    }

    @Override
    public void insertNNPs(final List<NNP> nnpList) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list is written in one transaction, so a failure partway through leaves
            // none of it stored.
            __insertionAdapterOfNNP.insert(nnpList);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clearNNPs() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearNNPs.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearNNPs.release(_stmt);
        }
    }

    @Override
    public LiveData<List<NNP>> getProducts(final long time) {
        // Returns only type 'product' inside the window, in ascending NNPID order.
        return liveQuery("SELECT * FROM NNP WHERE type = 'product' AND " + WINDOW + " ORDER BY NNPID ASC", time);
    }

    @Override
    public List<NNP> getCurrentNNPs(final long time) {
        // Returns rows of every type inside the window, in ascending NNPID order.
        return query(windowQuery("SELECT * FROM NNP WHERE " + WINDOW + " ORDER BY NNPID ASC", time));
    }

    @Override
    public List<NNP> getAllNNPs() {
        // Returns only type 'product' and applies no time window, so products outside their
        // validity period are included too.
        return query(RoomSQLiteQuery.acquire("SELECT * FROM NNP WHERE type = 'product' ORDER BY NNPID ASC", 0));
    }

    @Override
    public LiveData<List<NNP>> getNews(final long time) {
        // Returns every type except 'product' inside the window, which makes it the complement of
        // getProducts for the same time.
        return liveQuery("SELECT * FROM NNP WHERE type <> 'product' AND " + WINDOW + " ORDER BY NNPID ASC", time);
    }

    private static RoomSQLiteQuery windowQuery(final String _sql, final long time) {
        // Two placeholders, both bound to time: the first serves valid_from < ? and the second
        // valid_until >= ?.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, time);
        _statement.bindLong(2, time);
        return _statement;
    }

    // The query runs again on the query executor whenever the NNP table changes while the
    // LiveData is observed; time stays the value passed in.
    private LiveData<List<NNP>> liveQuery(final String _sql, final long time) {
        // The statement is rebuilt inside call on each rerun because read releases it to the pool
        // when done, so one statement cannot serve two runs. Passing false means the callable is
        // not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"NNP"}, false, new Callable<List<NNP>>() {
            @Override
            public List<NNP> call() {
                return read(windowQuery(_sql, time));
            }
        });
    }

    private List<NNP> query(final RoomSQLiteQuery _statement) {
        // Only the one-shot readers pass through here; the LiveData callable calls read directly
        // on Room's query executor.
        __db.assertNotSuspendingTransaction();
        return read(_statement);
    }

    private List<NNP> read(final RoomSQLiteQuery _statement) {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfNNPID = CursorUtil.getColumnIndexOrThrow(_cursor, "NNPID");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_from");
            final int _cursorIndexOfValidUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_until");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            // getCount sizes the list up front; no matching rows gives an empty list, not null.
            final List<NNP> _result = new ArrayList<NNP>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NNP _item = new NNP();
                _item.setNNPID(_cursor.getInt(_cursorIndexOfNNPID));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setValid_from(_cursor.getLong(_cursorIndexOfValidFrom));
                _item.setValid_until(_cursor.getLong(_cursorIndexOfValidUntil));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                // NULL content leaves the NNP's content unset instead of passing null to the
                // Converter.
                if (!_cursor.isNull(_cursorIndexOfContent)) {
                    _item.setContent(__converter.stringToContent(_cursor.getString(_cursorIndexOfContent)));
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
