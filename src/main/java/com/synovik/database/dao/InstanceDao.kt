/*
 * Stores Instance rows, counts them, looks one up by country code and clears the table; a save
 * replaces any row it conflicts with.
 */
package com.synovik.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.synovik.model.Instance

@Dao
interface InstanceDao {

    @Query("SELECT * FROM Instance")
    fun getAllInstances(): List<Instance>

    /**
     * LIMIT 1 returns just one row should several share the code.
     */
    @Query("SELECT * FROM Instance WHERE countryCode = :countryCode LIMIT 1")
    fun getInstanceByCountryCode(countryCode: String): Instance

    @Query("SELECT COUNT(*) FROM Instance")
    fun getInstanceCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveInstance(instance: Instance)

    @Query("DELETE FROM Instance")
    fun deleteInstances()

}
