/*
 * Binds NNP items into news rows in a RecyclerView. Each row shows a title, body text and a
 * formatted timestamp, each sized in pixels from a dimension resource and styled through
 * adaptStyle. The header and the decorative view take news or notification styling depending on
 * the item type. The background marks items newer than App.lastNewsNNPID. dataChanged swaps in a
 * new list, and taps pass the bound item to the listener.
 */
package com.synovik.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.synovik.App
import com.synovik.NNP_TYPE_NEWS
import com.synovik.R
import com.synovik.model.NNP
import com.synovik.utils.adaptStyle
import com.synovik.utils.formattedTimeString

class NewsListAdapter(var data: List<NNP>, var listener: ItemClickListener) :
    RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(item: NNP)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.news_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val nnp = data[position]
        // A null content leaves both the title and the text empty.
        holder.text.text = nnp.content?.text
        holder.title.text = nnp.content?.title
        holder.date.text = nnp.timestamp.formattedTimeString()

        holder.title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            App.appContext().resources.getDimension(R.dimen.text_nnp_header)
        )
        // getDimension returns pixels already scaled for the screen, so these sizes use
        // COMPLEX_UNIT_PX to avoid scaling them twice.
        holder.text.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            App.appContext().resources.getDimension(R.dimen.text_nnp_body)
        )
        holder.date.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            App.appContext().resources.getDimension(R.dimen.text_nnp_date)
        )
        holder.text.adaptStyle("nnp_body")
        holder.date.adaptStyle("nnp_date")
        // The two conditions are written in opposite ways but pick the same style for both views.
        // If type equals NNP_TYPE_NEWS, both use "nnp_header_news". Any other type gives both
        // "nnp_header_notification".
        holder.title.adaptStyle(if (nnp.type == NNP_TYPE_NEWS) "nnp_header_news" else "nnp_header_notification")
        holder.decoView.adaptStyle(if (nnp.type != NNP_TYPE_NEWS) "nnp_header_notification" else "nnp_header_news")
        // The comparison is strict. With lastNewsNNPID at 40, item 41 gets the new-news color and
        // item 40 the old one. The color is set on every bind, so recycled rows never keep a stale
        // color.
        holder.container.setBackgroundColor(
            if (nnp.NNPID > App.lastNewsNNPID) App.getColorBackgroundNewsNew() else App.getColorBackgroundNewsOld()
        )
        holder.setClickListener(nnp, listener)
    }

    /**
     * Replaces the whole list and rebinds every visible row, without per-item change animations.
     */
    fun dataChanged(newData: List<NNP>) {
        this.data = newData
        notifyDataSetChanged()
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)
        val date: TextView = view.findViewById(R.id.date)
        val decoView: View = view.findViewById(R.id.decoView)
        val container: ConstraintLayout = view.findViewById(R.id.container)

        /**
         * Called on every bind, which replaces the old click listener with one for the current
         * item.
         */
        fun setClickListener(item: NNP, listener: NewsListAdapter.ItemClickListener) {
            container.setOnClickListener {
                listener.onItemClick(item)
            }
        }
    }
}
