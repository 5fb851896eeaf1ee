/*
 * The ViewModel holds the list, the selected item and the paging state, so they survive
 * recreation. The activity asks it for the next page and adds each delivered page once. The detail
 * panel is shown while an item is selected. Back first closes the detail panel and then leaves the
 * screen.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.model.response.ResultType
import com.mtbwahr.mtbtankapp.R

/**
 * Lists the news a page at a time (the next page loads at the end of the list) and shows a tapped
 * item. Leaving it answers MainActivity with result code 12, which shows the stations again.
 */
class NewsActivity : AppCompatActivity() {
    private lateinit var viewModel: NewsViewModel
    /**
     * Kept in the activity, not the ViewModel, so it starts false again after recreation.
     */
    private var lastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        viewModel = ViewModelProvider(this).get(NewsViewModel::class.java)

        val list = findViewById<RecyclerView>(R.id.news_list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = NewsAdapter()
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list's bottom is reached, which asks
                // for the next page; loadNews drops repeated calls.
                if (!recyclerView.canScrollVertically(1)) loadNews()
            }
        })

        // Every change to the list redraws all rows.
        viewModel.allNews.observe(this) { list.adapter!!.notifyDataSetChanged() }
        viewModel.selectedNews.observe(this) { news ->
            findViewById<View>(R.id.news_detail)!!.visibility = if (news == null) View.GONE else View.VISIBLE
            if (news != null) findViewById<TextView>(R.id.news_detail_text)!!.text = news.title + "\n\n" + news.text
        }
        viewModel.newsRes.observe(this) { res ->
            // A fetched page is added once, even when the result is delivered again.
            if (res == null || viewModel.alreadyAddedNews) return@observe
            // Set before handling, so a repeated delivery of the same result returns at the check
            // above.
            viewModel.alreadyAddedNews = true
            // Cleared on both success and failure, so a failed page can be requested again by
            // scrolling.
            viewModel.isLoading.value = false
            if (res.status == ResultType.SUCCESS) {
                // A page shorter than newsPageSize is the last: with a size of 10, a page of 7
                // stops further requests.
                lastPage = res.data!!.size < viewModel.newsPageSize
                viewModel.addNewNews(res.data!!)
            } else {
                Toast.makeText(this, res.message, Toast.LENGTH_LONG).show()
            }
        }
        // After recreation the ViewModel still holds the list, so nothing is fetched again.
        if (viewModel.allNews.value!!.isEmpty()) loadNews()
    }

    private fun loadNews() {
        // Skips the call while a request is running or after the last page.
        if (viewModel.isLoading.value == true || lastPage) return
        viewModel.isLoading.value = true
        viewModel.setRequestNews(true)
    }

    override fun onBackPressed() {
        if (viewModel.selectedNews.value != null) {
            // The first Back only closes the detail panel.
            viewModel.selectedNews.value = null
        } else {
            // Result code 12 tells MainActivity to show the stations again.
            setResult(12)
            finish()
        }
    }

    private inner class NewsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.news_list_item, parent, false)) {}

        /**
         * The item layout's root must be a TextView; each row shows only the title.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = viewModel.allNews.value!![position].title
            // The position is captured at bind time and passed to the ViewModel, which selects
            // that item.
            holder.itemView.setOnClickListener { viewModel.onSelectedNews(position) }
        }

        override fun getItemCount(): Int = viewModel.allNews.value!!.size
    }
}
