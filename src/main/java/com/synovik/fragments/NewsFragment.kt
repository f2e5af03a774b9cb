/*
 * Shows a swipe-to-refresh list of NNP items from the NewsViewModel news LiveData and opens a
 * tapped item's link through MainActivity. On the first emission it shows the refresh indicator
 * and reloads from the network. Later emissions hide the indicator, and pulling down calls the
 * same reload. The init flag records whether that first emission has passed, and onPause moves
 * MainActivity's newest news ID into App and clears the news badge. Each context cast requires
 * MainActivity as the host.
 */
package com.synovik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.synovik.App
import com.synovik.MENU_NEWS
import com.synovik.MainActivity
import com.synovik.R
import com.synovik.adapter.NewsListAdapter
import com.synovik.model.NNP
import com.synovik.utils.NetworkUtils
import com.synovik.utils.adaptStringAndStyle
import com.synovik.viewmodel.NewsViewModel
import com.synovik.webrequests.GetNNPsRequest
import com.synovik.webrequests.LogRequest
import org.jetbrains.anko.doAsync

class NewsFragment : Fragment() {

    private lateinit var viewModel: NewsViewModel
    /**
     * Set to false after the first news emission. Because it belongs to the fragment instance, a
     * recreated view of the same instance skips the automatic reload.
     */
    private var init = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is fragment-scoped, so it lives exactly as long as this fragment
        // instance.
        viewModel = ViewModelProvider(this).get(NewsViewModel::class.java)

        // The adapter begins with an empty list, and the observer supplies every item through
        // dataChanged.
        val adapter = NewsListAdapter(mutableListOf<NNP>(), object : NewsListAdapter.ItemClickListener {
            override fun onItemClick(item: NNP) {
                val url = item.content?.url ?: ""
                val urlType = item.content?.url_type ?: ""
                // Both the URL and its type must be non-empty. A null content turns both into
                // empty strings, so nothing opens and no callNnp log is sent.
                if (url.isNotEmpty() && urlType.isNotEmpty()) {
                    (context as MainActivity).onLinkClick(url, urlType)
                    LogRequest().sendLog(LogRequest.LogType.callNnp, item.NNPID.toString())
                }

            }
        })
        requireView().findViewById<RecyclerView>(R.id.newsList).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.newsList).adapter = adapter

        // Observing with viewLifecycleOwner ends updates when the view is destroyed, which keeps
        // the requireView calls inside valid.
        viewModel.news.observe(viewLifecycleOwner, Observer<List<NNP>> { data ->
            data?.let {
                adapter.dataChanged(it)
                (context as MainActivity).checkBadges()
                // For example, the first emission turns the indicator on and starts reloadNNPs,
                // and the next emission turns it off, whatever the list size.
                if(init) {
                    // Show the refresh indicator while the first reload runs
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                    init = false
                    reloadNNPs()
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                }
                // Display or not no news message
                requireView().findViewById<ConstraintLayout>(R.id.noNewsContainer).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }
        })

        // Swipe to refresh listener
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            reloadNNPs()
        }

        requireView().findViewById<TextView>(R.id.noNews).adaptStringAndStyle("error_no_news")
        (context as MainActivity).setBadge(0, MENU_NEWS)
    }

    override fun onPause() {
        super.onPause()
        // Copies MainActivity's newest news ID into App whenever the screen pauses, and the badge
        // is then reset to zero.
        App.lastNewsNNPID = MainActivity.newValueLastNewsNNPID
        (context as MainActivity).setBadge(0, MENU_NEWS)
    }

    private fun reloadNNPs() {
        // Without a network, noNetwork is given the swipe layout and context, and the indicator is
        // turned off immediately instead of waiting for a callback.
        if (NetworkUtils.isNetworkAvailable()) {
            doAsync {
                // Runs inside doAsync, off the main thread, and the callback only stops the
                // refresh indicator.
                GetNNPsRequest().getNNPs {
                    // the screen may have been left while the request ran
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                }
            }
        } else {
            NetworkUtils.noNetwork(requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout), requireContext())
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        }
    }

    companion object {
        /**
         * Builds the fragment without arguments, so it has no bundle to restore.
         */
        fun newInstance(): NewsFragment = NewsFragment()
    }

}
