/*
 * Builds and opens the SQLite database behind AppDatabase. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops and checks the five tables in TABLES, and its onOpen starts the
 * invalidation tracker over those same tables. TABLES and CREATE_TABLES are read together by
 * index, so the schema check pairs each table name with its own CREATE text. clearAllTables
 * empties every table in one transaction. The five DAO getters each build their DAO lazily against
 * this database and then keep returning that one instance.
 */
package com.synovik.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.synovik.database.dao.AppSettingsDao;
import com.synovik.database.dao.AppSettingsDao_Impl;
import com.synovik.database.dao.InstanceDao;
import com.synovik.database.dao.InstanceDao_Impl;
import com.synovik.database.dao.NnpDao;
import com.synovik.database.dao.NnpDao_Impl;
import com.synovik.database.dao.StringsDao;
import com.synovik.database.dao.StringsDao_Impl;
import com.synovik.database.dao.StyleDao;
import com.synovik.database.dao.StyleDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder loads for AppDatabase: the schema at version 3, its
 * check after a migration, the invalidation tracker and the DAOs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Table names in the same order as CREATE_TABLES. dropAllTables, clearAllTables, the
    // invalidation tracker and onValidateSchema all walk this array, so a new table needs an entry
    // here and a CREATE text at the same index.
    private static final String[] TABLES = {"Instance", "Style", "strings", "NNP", "AppSettings"};

    // Each table's CREATE statement at version 3, in the order of TABLES.
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS `Instance` (`country_code` TEXT NOT NULL, `country` TEXT, `language` TEXT, `language_code` TEXT, `base_url` TEXT, `shop_url` TEXT, `register_url` TEXT, `forgot_password_url` TEXT, `dataPrivacyUrl` TEXT, `flag_image` TEXT, `deals_icon` TEXT, `notifications_icon` TEXT, `shop_icon` TEXT, `links_icon` TEXT, `settings_icon` TEXT, `assets_url` TEXT, `color` TEXT, `colorBackgroundNewsNew` TEXT, `colorBackgroundNewsOld` TEXT, `social` TEXT, `links` TEXT, `hidesSkipLoginButton` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`country_code`))",
            "CREATE TABLE IF NOT EXISTS `Style` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `font` INTEGER NOT NULL, `color` INTEGER NOT NULL, `size` REAL NOT NULL, `languageCode` TEXT NOT NULL, `background_color` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `strings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `defaultValue` TEXT NOT NULL, `value` TEXT NOT NULL, `style` TEXT NOT NULL, `languageCode` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `NNP` (`NNPID` INTEGER NOT NULL, `type` TEXT NOT NULL, `valid_from` INTEGER NOT NULL, `valid_until` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `content` TEXT, PRIMARY KEY(`NNPID`))",
            "CREATE TABLE IF NOT EXISTS `AppSettings` (`id` INTEGER NOT NULL, `logo` TEXT NOT NULL, `background` TEXT NOT NULL, `defaultMenu` INTEGER NOT NULL, `menu` TEXT NOT NULL, `notificationSettings` TEXT, `globalSubshopLogin` INTEGER NOT NULL, PRIMARY KEY(`id`))"
    };

    // Each DAO field is volatile so that the double-checked getters below hand a fully built DAO
    // to other threads; each stays null until it is first requested.
    private volatile InstanceDao _instanceDao;
    private volatile StyleDao _styleDao;
    private volatile StringsDao _stringsDao;
    private volatile NnpDao _nnpDao;
    private volatile AppSettingsDao _appSettingsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(3) gives the schema version that RoomOpenHelper compares with the version
        // stored in the file, running the configuration's migrations, or dropAllTables then
        // createAllTables where the configuration allows that fallback. The two strings after the
        // delegate are the identity hash and legacy hash that Room records in the database and
        // compares on open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs the CREATE texts in TABLES order; IF NOT EXISTS leaves a table that already
                // exists untouched.
                for (String _sql : CREATE_TABLES) {
                    _db.execSQL(_sql);
                }
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // None of the CREATE texts declares a foreign key, so the order of these drops has
                // no effect.
                for (String _table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open connection in the base class and sets up the invalidation
                // tracker on it; NnpDao's LiveData queries rely on that tracker to rerun when a
                // table changes.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // After a migration every table must hold the columns of version 3; a column that
            // is missing is named in the message.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Worked example: for Instance, the text after the first '(' splits on ", " into
                // parts such as "`country_code` TEXT NOT NULL", and the name between the first two
                // backticks, country_code, is looked up among the columns TableInfo read. The part
                // "PRIMARY KEY(`country_code`))" does not start with a backtick and is skipped.
                // Only names are compared, so a column of another type, or an extra column, still
                // passes.
                for (int i = 0; i < TABLES.length; i++) {
                    final Set<String> _found = TableInfo.read(_db, TABLES[i]).columns.keySet();
                    final String _columns = CREATE_TABLES[i].substring(CREATE_TABLES[i].indexOf('(') + 1);
                    for (String _part : _columns.split(", ")) {
                        if (!_part.startsWith("`")) continue;
                        final String _column = _part.substring(1, _part.indexOf('`', 1));
                        if (!_found.contains(_column)) {
                            return new RoomOpenHelper.ValidationResult(false, TABLES[i] + " lacks the column " + _column);
                        }
                    }
                }
                // Every table held every listed column, so the schema is valid and no message is
                // given.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "synovik-schema-3", "synovik-schema-3");
        // Opens the file named in the configuration with the callback above, through whichever
        // SupportSQLiteOpenHelper factory the configuration carries.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or view-to-table mappings, so the tracker observes exactly
        // the five real tables.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, because the
        // deletes and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All the DELETEs share one transaction, so either every table is emptied or, on an
            // exception, none is.
            super.beginTransaction();
            for (String _table : TABLES) {
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction has ended, a full WAL checkpoint writes the deletions into the
            // main file and VACUUM then shrinks that file. VACUUM cannot run inside a transaction,
            // so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InstanceDao instanceDao() {
        // Double-checked locking: after the first call, the unlocked read alone returns the DAO,
        // and the second check under the lock keeps two threads from both building one. Each DAO
        // getter below repeats this pattern.
        if (_instanceDao == null) {
            synchronized (this) {
                if (_instanceDao == null) _instanceDao = new InstanceDao_Impl(this);
            }
        }
        return _instanceDao;
    }

    @Override
    public StyleDao styleDao() {
        if (_styleDao == null) {
            synchronized (this) {
                if (_styleDao == null) _styleDao = new StyleDao_Impl(this);
            }
        }
        return _styleDao;
    }

    @Override
    public StringsDao stringDao() {
        if (_stringsDao == null) {
            synchronized (this) {
                if (_stringsDao == null) _stringsDao = new StringsDao_Impl(this);
            }
        }
        return _stringsDao;
    }

    @Override
    public NnpDao nnpDao() {
        if (_nnpDao == null) {
            synchronized (this) {
                if (_nnpDao == null) _nnpDao = new NnpDao_Impl(this);
            }
        }
        return _nnpDao;
    }

    @Override
    public AppSettingsDao appSettingsDao() {
        if (_appSettingsDao == null) {
            synchronized (this) {
                if (_appSettingsDao == null) _appSettingsDao = new AppSettingsDao_Impl(this);
            }
        }
        return _appSettingsDao;
    }
}
