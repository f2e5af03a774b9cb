/*
 * Keeps style rows per language code: reads filter by one language, inserts replace conflicting
 * rows, and deletion empties the table for all languages.
 */
package com.synovik.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.synovik.model.Style

@Dao
interface StyleDao {

    @Query("SELECT * FROM Style WHERE languageCode = :language")
    fun getStylesForLanguage(language: String): List<Style>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStyles(styles: List<Style>)

    @Query("DELETE FROM Style")
    fun deleteStyles()

}
