/*
 * Loads, replaces and clears localized string rows; reads filter by one language code, while
 * deletion clears every language at once.
 */
package com.synovik.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.synovik.model.Strings

@Dao
interface StringsDao {

    @Query("SELECT * FROM strings WHERE languageCode = :language")
    fun getStringsForLanguage(language: String): List<Strings>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStrings(strings: List<Strings>)

    @Query("DELETE FROM strings")
    fun deleteStrings()

}
