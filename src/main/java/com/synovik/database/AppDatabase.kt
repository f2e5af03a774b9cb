/*
 * Defines the Room database over five entity tables, shares one lazily built instance, and
 * upgrades older stored schemas one version at a time through two single-column migrations.
 */
package com.synovik.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.synovik.database.dao.AppSettingsDao
import com.synovik.database.dao.InstanceDao
import com.synovik.database.dao.NnpDao
import com.synovik.database.dao.StringsDao
import com.synovik.database.dao.StyleDao
import com.synovik.model.AppSettings
import com.synovik.model.Instance
import com.synovik.model.NNP
import com.synovik.model.Strings
import com.synovik.model.Style

/**
 * Raising the version needs a matching Migration registered in getInstance, or Room fails to open
 * an older stored database.
 */
@Database(entities = [Instance::class, Style::class, Strings::class, NNP::class, AppSettings::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun instanceDao(): InstanceDao
    abstract fun styleDao(): StyleDao
    abstract fun stringDao(): StringsDao
    abstract fun nnpDao(): NnpDao
    abstract fun appSettingsDao(): AppSettingsDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check, inside the lock, keeps two threads that both saw null from
         * building two databases; the application context avoids holding an Activity.
         */
        fun getInstance(context: Context): AppDatabase? {
            if (instance == null) {
                synchronized(AppDatabase::class) {
                    if (instance == null) instance = Room.databaseBuilder(context.applicationContext,
                        AppDatabase::class.java, "vorteilshop")
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .build()
                }
            }
            return instance
        }

        /**
         * Drops only the cached reference without closing the database, so the next getInstance
         * builds a new one.
         */
        fun destroyInstance() {
            instance = null
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // NOT NULL needs the default so existing rows get 0.
                database.execSQL("ALTER TABLE Instance ADD COLUMN hidesSkipLoginButton INTEGER DEFAULT 0 NOT NULL")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Style ADD COLUMN background_color INTEGER")
            }
        }

    }

}
