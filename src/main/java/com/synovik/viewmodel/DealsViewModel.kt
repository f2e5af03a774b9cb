/*
 * Exposes the NNP product entries from the database DAO as LiveData for observers. The query runs
 * once, at creation, with the app's current timestamp.
 */
package com.synovik.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.synovik.App
import com.synovik.database.AppDatabase
import com.synovik.model.NNP

class DealsViewModel : ViewModel() {

    private val appDatabase: AppDatabase = App.database

    private val productList = appDatabase.nnpDao().getProducts(App.currentTimeStamp)

    val products: LiveData<List<NNP>>
        get() = productList
}
