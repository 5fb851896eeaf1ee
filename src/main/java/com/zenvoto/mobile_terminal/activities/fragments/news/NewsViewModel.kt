/*
 * Holds the accumulated news list and its paging state, and fetches the next page from the
 * repository. Setting requestNewsData to true through setRequestNews makes newsRes switch to a new
 * repository LiveData. Any other value switches it to an absent source. The page number is worked
 * out from how many items allNews already holds, so appending results with addNewNews moves the
 * next request forward.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import app.model.response.NewsDto
import app.model.response.Resource
import app.repository.NewsRepositoryImpl
import com.zenvoto.mobile_terminal.util.livedata.AbsentLiveData

class NewsViewModel(application: Application) : AndroidViewModel(application) {

    private val newsRepository: NewsRepositoryImpl = NewsRepositoryImpl()
    var isLoading = MutableLiveData<Boolean>()
    var allNews = MutableLiveData<List<NewsDto>>()
    var selectedNews = MutableLiveData<NewsDto>()
    var newsPageSize = 20
    var newsPage = 1
    var alreadyAddedNews = false
    private var requestNewsData = MutableLiveData<Boolean>()
    var newsRes: LiveData<Resource<List<NewsDto>>> =
        Transformations.switchMap(requestNewsData) {
            if (it == true) getNews2() else AbsentLiveData.create()
        }

    /**
     * Starting allNews as an empty ArrayList is what lets the cast in addNewNews and the !! in
     * getNews2 succeed.
     */
    init {
        allNews.value = arrayListOf()
        isLoading.value = false
    }

    fun addNewNews(data: List<NewsDto>) {
        // The list is changed in place and then assigned back, so observers of allNews are
        // notified.
        val temp = allNews.value as ArrayList<NewsDto>
        temp.addAll(data)
        allNews.value = temp
    }

    fun onSelectedNews(position: Int) {
        // A position outside the list throws an exception rather than clearing the selection.
        selectedNews.value = allNews.value?.get(position)
    }

    fun setRequestNews(value: Boolean) {
        requestNewsData.value = value
    }

    private fun getNews2(): LiveData<Resource<List<NewsDto>>> {
        alreadyAddedNews = false
        newsPage = 1
        val items = allNews.value!!.size
        // For example, 45 items with a page size of 20 gives 45 / 20 + 1 = 3. With 19 items the
        // request stays on page 1, so the first page is asked for again.
        if (items >= newsPageSize) {
            newsPage = ((allNews.value!!.size / newsPageSize) + 1)
        }
        return newsRepository.getNews(this.getApplication(), newsPage, newsPageSize)
    }
}
