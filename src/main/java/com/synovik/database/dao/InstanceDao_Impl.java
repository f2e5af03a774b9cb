/*
 * Stores, reads, counts and deletes Instance rows in a SQLite table through Room, mapping each
 * Instance property to its own column. Writes go through an insertion adapter and a shared DELETE
 * statement, both built once in the constructor. Reads run pooled queries whose cursors are turned
 * back into Instance objects column by column. The list-valued properties (color, social, links)
 * pass through the Converter as text on both paths, so the write-side and read-side conversions
 * must stay inverses of each other. Each public method checks that it is not inside a suspending
 * transaction before touching the database.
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

import com.synovik.database.Converter;
import com.synovik.model.Instance;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InstanceDao_Impl implements InstanceDao {
    // Database that every query and transaction runs against; the insertion adapter and the DELETE
    // statement are both built on it.
    private final RoomDatabase __db;

    // Holds the INSERT OR REPLACE statement and the mapping from an Instance's getters to its 22
    // placeholders.
    private final EntityInsertionAdapter<Instance> __insertionAdapterOfInstance;

    // One Converter serves both binding and reading. It turns the list properties into single text
    // columns and back again.
    private final Converter __converter = new Converter();

    // Compiled DELETE that is reused across calls. It must be acquired before use and released
    // afterwards so later calls can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfDeleteInstances;

    // Only builds the statement holders; no SQL runs here. Each createQuery is called when its
    // statement is first acquired, not during construction.
    public InstanceDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // On each insert call the adapter takes its statement from createQuery and fills it
        // through bind.
        this.__insertionAdapterOfInstance = new EntityInsertionAdapter<Instance>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // OR REPLACE means that a new row clashing with an existing row on a unique or
                // primary key constraint deletes that row and takes its place, so saving the same
                // key twice leaves one row. The column order here fixes the 1-based placeholder
                // indexes used in bind: country_code is 1 and hidesSkipLoginButton is 22.
                return "INSERT OR REPLACE INTO `Instance` (`country_code`,`country`,`language`,`language_code`,`base_url`,`shop_url`,`register_url`,`forgot_password_url`,`dataPrivacyUrl`,`flag_image`,`deals_icon`,`notifications_icon`,`shop_icon`,`links_icon`,`settings_icon`,`assets_url`,`color`,`colorBackgroundNewsNew`,`colorBackgroundNewsOld`,`social`,`links`,`hidesSkipLoginButton`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills the placeholders in the order of the column list above, so adding or moving a
            // column means renumbering every index after it. A null string property is bound as
            // SQL NULL through bindNull rather than passed to bindString.
            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Instance value) {
                if (value.getCountry_code() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getCountry_code());
                }
                if (value.getCountry() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getCountry());
                }
                if (value.getLanguage() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLanguage());
                }
                if (value.getLanguage_code() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLanguage_code());
                }
                if (value.getBase_url() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getBase_url());
                }
                if (value.getShop_url() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getShop_url());
                }
                if (value.getRegister_url() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getRegister_url());
                }
                if (value.getForgot_password_url() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getForgot_password_url());
                }
                if (value.getDataPrivacyUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getDataPrivacyUrl());
                }
                if (value.getFlag_image() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getFlag_image());
                }
                if (value.getDeals_icon() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getDeals_icon());
                }
                if (value.getNotifications_icon() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getNotifications_icon());
                }
                if (value.getShop_icon() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getShop_icon());
                }
                if (value.getLinks_icon() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getLinks_icon());
                }
                if (value.getSettings_icon() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getSettings_icon());
                }
                if (value.getAssets_url() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getAssets_url());
                }
                // color is a list in the model and is stored as the text the Converter produces; a
                // null result is stored as NULL. Both read methods rebuild it with stringToList,
                // so the two conversions must match.
                final String _tmp = __converter.listToString(value.getColor());
                if (_tmp == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp);
                }
                if (value.getColorBackgroundNewsNew() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getColorBackgroundNewsNew());
                }
                if (value.getColorBackgroundNewsOld() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getColorBackgroundNewsOld());
                }
                // social and links use the same link-list conversion, but each is bound to its own
                // column: social to 20 and links to 21.
                final String _tmp_1 = __converter.linkListToString(value.getSocial());
                if (_tmp_1 == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, _tmp_1);
                }
                final String _tmp_2 = __converter.linkListToString(value.getLinks());
                if (_tmp_2 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, _tmp_2);
                }
                // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1
                // and false becomes 0. Unlike the string columns, this column has no NULL branch.
                final int _tmp_3 = value.getHidesSkipLoginButton() ? 1 : 0;
                stmt.bindLong(22, _tmp_3);
            }
        };
        // DELETE with no placeholders, so the same compiled statement can be reused unchanged
        // between calls.
        this.__preparedStmtOfDeleteInstances = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM instance";
                return _query;
            }
        };
    }

    // Writes one Instance, replacing any row it clashes with, inside an explicit transaction.
    @Override
    public void saveInstance(final Instance instance) {
        // Room's guard before blocking database work; it fails the call when it is made inside a
        // suspending transaction on this database.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // insert acquires the adapter's statement, binds this entity through bind, executes it
            // and hands the statement back.
            __insertionAdapterOfInstance.insert(instance);
            // Marks the transaction for commit. This line is reached only if insert did not throw,
            // so a failed insert is rolled back by endTransaction in the finally block.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Removes every row of the table. The row count returned by executeUpdateDelete is discarded,
    // so callers cannot tell whether anything was deleted.
    @Override
    public void deleteInstances() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released in finally, so the
        // shared statement is handed back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInstances.acquire();
        __db.beginTransaction();
        try {
            // Commit depends on this call returning normally; if it throws, endTransaction below
            // rolls the delete back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteInstances.release(_stmt);
        }
    }

    // Reads every row into a new list; an empty table gives an empty list, not null. The query has
    // no ORDER BY, so rows come back in whatever order SQLite returns them.
    @Override
    public List<Instance> getAllInstances() {
        final String _sql = "SELECT * FROM instance";
        // Pooled query object with zero bound arguments. It is released in finally so it goes back
        // to the pool whether the read succeeds or fails.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the query on the calling thread; the null argument means no cancellation signal is
        // attached.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name once, before the loop, so the column order of SELECT *
            // does not matter. A missing column throws instead of silently reading the wrong data.
            final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "language_code");
            final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "base_url");
            final int _cursorIndexOfShopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_url");
            final int _cursorIndexOfRegisterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "register_url");
            final int _cursorIndexOfForgotPasswordUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "forgot_password_url");
            final int _cursorIndexOfDataPrivacyUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataPrivacyUrl");
            final int _cursorIndexOfFlagImage = CursorUtil.getColumnIndexOrThrow(_cursor, "flag_image");
            final int _cursorIndexOfDealsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "deals_icon");
            final int _cursorIndexOfNotificationsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "notifications_icon");
            final int _cursorIndexOfShopIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_icon");
            final int _cursorIndexOfLinksIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "links_icon");
            final int _cursorIndexOfSettingsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "settings_icon");
            final int _cursorIndexOfAssetsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assets_url");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfColorBackgroundNewsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "colorBackgroundNewsNew");
            final int _cursorIndexOfColorBackgroundNewsOld = CursorUtil.getColumnIndexOrThrow(_cursor, "colorBackgroundNewsOld");
            final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
            final int _cursorIndexOfLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "links");
            final int _cursorIndexOfHidesSkipLoginButton = CursorUtil.getColumnIndexOrThrow(_cursor, "hidesSkipLoginButton");
            // Sized from the row count so the list does not have to grow while rows are added.
            final List<Instance> _result = new ArrayList<Instance>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once. For an
            // empty table the loop does not run at all.
            while (_cursor.moveToNext()) {
                final Instance _item;
                // Each row gets a fresh Instance filled through setters. getString returns null
                // for a NULL cell, so a null string written by bind reads back as null.
                _item = new Instance();
                final String _tmpCountry_code;
                _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
                _item.setCountry_code(_tmpCountry_code);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.setCountry(_tmpCountry);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _item.setLanguage(_tmpLanguage);
                final String _tmpLanguage_code;
                _tmpLanguage_code = _cursor.getString(_cursorIndexOfLanguageCode);
                _item.setLanguage_code(_tmpLanguage_code);
                final String _tmpBase_url;
                _tmpBase_url = _cursor.getString(_cursorIndexOfBaseUrl);
                _item.setBase_url(_tmpBase_url);
                final String _tmpShop_url;
                _tmpShop_url = _cursor.getString(_cursorIndexOfShopUrl);
                _item.setShop_url(_tmpShop_url);
                final String _tmpRegister_url;
                _tmpRegister_url = _cursor.getString(_cursorIndexOfRegisterUrl);
                _item.setRegister_url(_tmpRegister_url);
                final String _tmpForgot_password_url;
                _tmpForgot_password_url = _cursor.getString(_cursorIndexOfForgotPasswordUrl);
                _item.setForgot_password_url(_tmpForgot_password_url);
                final String _tmpDataPrivacyUrl;
                _tmpDataPrivacyUrl = _cursor.getString(_cursorIndexOfDataPrivacyUrl);
                _item.setDataPrivacyUrl(_tmpDataPrivacyUrl);
                final String _tmpFlag_image;
                _tmpFlag_image = _cursor.getString(_cursorIndexOfFlagImage);
                _item.setFlag_image(_tmpFlag_image);
                final String _tmpDeals_icon;
                _tmpDeals_icon = _cursor.getString(_cursorIndexOfDealsIcon);
                _item.setDeals_icon(_tmpDeals_icon);
                final String _tmpNotifications_icon;
                _tmpNotifications_icon = _cursor.getString(_cursorIndexOfNotificationsIcon);
                _item.setNotifications_icon(_tmpNotifications_icon);
                final String _tmpShop_icon;
                _tmpShop_icon = _cursor.getString(_cursorIndexOfShopIcon);
                _item.setShop_icon(_tmpShop_icon);
                final String _tmpLinks_icon;
                _tmpLinks_icon = _cursor.getString(_cursorIndexOfLinksIcon);
                _item.setLinks_icon(_tmpLinks_icon);
                final String _tmpSettings_icon;
                _tmpSettings_icon = _cursor.getString(_cursorIndexOfSettingsIcon);
                _item.setSettings_icon(_tmpSettings_icon);
                final String _tmpAssets_url;
                _tmpAssets_url = _cursor.getString(_cursorIndexOfAssetsUrl);
                _item.setAssets_url(_tmpAssets_url);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfColor);
                // The Converter rebuilds the color list from the stored text; what it produces for
                // NULL text depends on the Converter alone.
                _item.setColor(__converter.stringToList(_tmp));
                final String _tmpColorBackgroundNewsNew;
                _tmpColorBackgroundNewsNew = _cursor.getString(_cursorIndexOfColorBackgroundNewsNew);
                _item.setColorBackgroundNewsNew(_tmpColorBackgroundNewsNew);
                final String _tmpColorBackgroundNewsOld;
                _tmpColorBackgroundNewsOld = _cursor.getString(_cursorIndexOfColorBackgroundNewsOld);
                _item.setColorBackgroundNewsOld(_tmpColorBackgroundNewsOld);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfSocial);
                // social and links are decoded separately from their own columns, each with
                // stringToLinkList, mirroring the two linkListToString calls in bind.
                _item.setSocial(__converter.stringToLinkList(_tmp_1));
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfLinks);
                _item.setLinks(__converter.stringToLinkList(_tmp_2));
                final boolean _tmpHidesSkipLoginButton;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfHidesSkipLoginButton);
                // Any nonzero integer reads as true, so the 1 written by bind comes back as true
                // and 0 comes back as false.
                _tmpHidesSkipLoginButton = _tmp_3 != 0;
                _item.setHidesSkipLoginButton(_tmpHidesSkipLoginButton);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on both the normal return and any exception. The cursor is closed before the
            // pooled statement is released.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the first row whose country_code matches the argument as a LIKE pattern, or null
    // when no row matches.
    @Override
    public Instance getInstanceByCountryCode(final String countryCode) {
        // LIKE is used rather than =. In SQLite it ignores ASCII letter case by default and treats
        // % and _ in the argument as wildcards, so 'de' matches a stored 'DE' and 'd%' matches
        // every code starting with d.
        final String _sql = "SELECT * FROM instance WHERE country_code LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null code is bound as NULL. LIKE against NULL is never true, so no row matches and the
        // method returns null.
        if (countryCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, countryCode);
        }
        __db.assertNotSuspendingTransaction();
        // Same cursor handling as getAllInstances. The statement holds this method's argument
        // until release clears it back into the pool.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are resolved by name before the row is read, so a missing column throws even
            // when no row matches.
            final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "language_code");
            final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "base_url");
            final int _cursorIndexOfShopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_url");
            final int _cursorIndexOfRegisterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "register_url");
            final int _cursorIndexOfForgotPasswordUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "forgot_password_url");
            final int _cursorIndexOfDataPrivacyUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataPrivacyUrl");
            final int _cursorIndexOfFlagImage = CursorUtil.getColumnIndexOrThrow(_cursor, "flag_image");
            final int _cursorIndexOfDealsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "deals_icon");
            final int _cursorIndexOfNotificationsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "notifications_icon");
            final int _cursorIndexOfShopIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_icon");
            final int _cursorIndexOfLinksIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "links_icon");
            final int _cursorIndexOfSettingsIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "settings_icon");
            final int _cursorIndexOfAssetsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assets_url");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfColorBackgroundNewsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "colorBackgroundNewsNew");
            final int _cursorIndexOfColorBackgroundNewsOld = CursorUtil.getColumnIndexOrThrow(_cursor, "colorBackgroundNewsOld");
            final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
            final int _cursorIndexOfLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "links");
            final int _cursorIndexOfHidesSkipLoginButton = CursorUtil.getColumnIndexOrThrow(_cursor, "hidesSkipLoginButton");
            final Instance _result;
            // Only the first row is read, even when the pattern matches several. Without ORDER BY,
            // which row comes first is not fixed.
            if (_cursor.moveToFirst()) {
                _result = new Instance();
                final String _tmpCountry_code;
                _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
                _result.setCountry_code(_tmpCountry_code);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _result.setCountry(_tmpCountry);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _result.setLanguage(_tmpLanguage);
                final String _tmpLanguage_code;
                _tmpLanguage_code = _cursor.getString(_cursorIndexOfLanguageCode);
                _result.setLanguage_code(_tmpLanguage_code);
                final String _tmpBase_url;
                _tmpBase_url = _cursor.getString(_cursorIndexOfBaseUrl);
                _result.setBase_url(_tmpBase_url);
                final String _tmpShop_url;
                _tmpShop_url = _cursor.getString(_cursorIndexOfShopUrl);
                _result.setShop_url(_tmpShop_url);
                final String _tmpRegister_url;
                _tmpRegister_url = _cursor.getString(_cursorIndexOfRegisterUrl);
                _result.setRegister_url(_tmpRegister_url);
                final String _tmpForgot_password_url;
                _tmpForgot_password_url = _cursor.getString(_cursorIndexOfForgotPasswordUrl);
                _result.setForgot_password_url(_tmpForgot_password_url);
                final String _tmpDataPrivacyUrl;
                _tmpDataPrivacyUrl = _cursor.getString(_cursorIndexOfDataPrivacyUrl);
                _result.setDataPrivacyUrl(_tmpDataPrivacyUrl);
                final String _tmpFlag_image;
                _tmpFlag_image = _cursor.getString(_cursorIndexOfFlagImage);
                _result.setFlag_image(_tmpFlag_image);
                final String _tmpDeals_icon;
                _tmpDeals_icon = _cursor.getString(_cursorIndexOfDealsIcon);
                _result.setDeals_icon(_tmpDeals_icon);
                final String _tmpNotifications_icon;
                _tmpNotifications_icon = _cursor.getString(_cursorIndexOfNotificationsIcon);
                _result.setNotifications_icon(_tmpNotifications_icon);
                final String _tmpShop_icon;
                _tmpShop_icon = _cursor.getString(_cursorIndexOfShopIcon);
                _result.setShop_icon(_tmpShop_icon);
                final String _tmpLinks_icon;
                _tmpLinks_icon = _cursor.getString(_cursorIndexOfLinksIcon);
                _result.setLinks_icon(_tmpLinks_icon);
                final String _tmpSettings_icon;
                _tmpSettings_icon = _cursor.getString(_cursorIndexOfSettingsIcon);
                _result.setSettings_icon(_tmpSettings_icon);
                final String _tmpAssets_url;
                _tmpAssets_url = _cursor.getString(_cursorIndexOfAssetsUrl);
                _result.setAssets_url(_tmpAssets_url);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfColor);
                _result.setColor(__converter.stringToList(_tmp));
                final String _tmpColorBackgroundNewsNew;
                _tmpColorBackgroundNewsNew = _cursor.getString(_cursorIndexOfColorBackgroundNewsNew);
                _result.setColorBackgroundNewsNew(_tmpColorBackgroundNewsNew);
                final String _tmpColorBackgroundNewsOld;
                _tmpColorBackgroundNewsOld = _cursor.getString(_cursorIndexOfColorBackgroundNewsOld);
                _result.setColorBackgroundNewsOld(_tmpColorBackgroundNewsOld);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfSocial);
                _result.setSocial(__converter.stringToLinkList(_tmp_1));
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfLinks);
                _result.setLinks(__converter.stringToLinkList(_tmp_2));
                final boolean _tmpHidesSkipLoginButton;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfHidesSkipLoginButton);
                _tmpHidesSkipLoginButton = _tmp_3 != 0;
                _result.setHidesSkipLoginButton(_tmpHidesSkipLoginButton);
            } else {
                // No matching row, so the caller gets null rather than an empty Instance.
                _result = null;
            }
            return _result;
        } finally {
            // Closes the cursor and returns the statement to the pool on every path, including
            // when a getter or converter throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Counts rows in SQL instead of loading and mapping them as getAllInstances would.
    @Override
    public int getInstanceCount() {
        // COUNT(*) counts every row, including rows whose columns are all NULL.
        final String _sql = "SELECT COUNT(*) FROM instance";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields exactly one row, holding 0 for an empty table. The else branch only
            // covers a cursor that comes back with no rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Same cleanup order as the other queries: close the cursor first, then release the
            // pooled statement.
            _cursor.close();
            _statement.release();
        }
    }
}
