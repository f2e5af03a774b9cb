/*
 * Reads, writes and clears app settings, which the queries treat as one row; a conflicting save
 * replaces the stored row.
 */
package com.synovik.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.synovik.model.AppSettings

@Dao
interface AppSettingsDao {

    /**
     * Null when the table is empty; with several rows, any one is returned.
     */
    @Query("SELECT * FROM AppSettings LIMIT 1")
    fun getAppSettings(): AppSettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAppSettings(appSettings: AppSettings)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateAppSettings(appSettings: AppSettings)

    @Query("DELETE FROM AppSettings")
    fun deleteAppSettings()

}
