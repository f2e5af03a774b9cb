/*
 * Exposes the NNP news entries from the database DAO as LiveData. The query runs once, at
 * creation, with the app's current timestamp.
 */
package com.synovik.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.synovik.App
import com.synovik.database.AppDatabase
import com.synovik.model.NNP

class NewsViewModel : ViewModel() {

    private val appDatabase: AppDatabase = App.database

    private val newsList = appDatabase.nnpDao().getNews(App.currentTimeStamp)

    val news: LiveData<List<NNP>>
        get() = newsList
}
