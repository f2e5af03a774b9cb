/*
 * Queries NNP rows, split by isProduct into products and news, sorted by viewOrder, and mostly
 * limited to a time inside each row's validity window.
 */
package com.synovik.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.synovik.model.NNP

@Dao
interface NnpDao {

    /**
     * With time 100, a row whose contentValidFrom is 100 is left out, while one whose
     * contentValidBefore is 100 is kept.
     */
    @Query("SELECT * FROM NNP WHERE isProduct = 1 AND " +
            "contentValidFrom < :time AND contentValidBefore >= :time " +
            "ORDER BY viewOrder ASC")
    fun getProducts(time: Long): LiveData<List<NNP>>

    /**
     * As getProducts, minus dynamic products, read once rather than observed.
     */
    @Query("SELECT * FROM NNP WHERE isProduct = 1 AND isDynamicProduct = 0 AND " +
            "contentValidFrom < :time AND contentValidBefore >= :time " +
            "ORDER BY viewOrder ASC")
    fun getCurrentNNPs(time: Long): List<NNP>

    @Query("SELECT * FROM NNP WHERE isProduct = 1 AND isDynamicProduct = 0 " +
            "ORDER BY viewOrder ASC")
    fun getAllNNPs(): List<NNP>?

    @Query("SELECT * FROM NNP WHERE isProduct = 0 AND " +
            "contentValidFrom < :time AND contentValidBefore >= :time " +
            "ORDER BY viewOrder ASC")
    fun getNews(time: Long): LiveData<List<NNP>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNNPs(nnpList: List<NNP>)

    @Query("DELETE FROM NNP")
    fun clearNNPs()
}
