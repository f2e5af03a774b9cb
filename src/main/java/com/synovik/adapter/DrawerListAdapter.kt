/*
 * Supplies drawer rows for a list of links. Each row shows the link title, styled through
 * adaptStyle, and an icon that Glide loads from the current shop instance's image URL. Tapping a
 * row passes its link to the listener. Each row view is inflated once, and a holder kept in its
 * tag is reused on later binds, so view lookups are not repeated.
 */
package com.synovik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.synovik.App
import com.synovik.R
import com.synovik.model.Instance
import com.synovik.utils.adaptStyle

class DrawerListAdapter(val data: List<Instance.Link>, private val listener: ItemClickListener) :
    BaseAdapter() {

    interface ItemClickListener {
        fun onItemClick(item: Instance.Link)
    }

    /**
     * Looks up the row's child views once. The !! calls throw if the inflated layout lacks any of
     * these ids.
     */
    private class ItemHolder(item: View?) {
        val linkImage: ImageView = item?.findViewById(R.id.linkImage)!!
        val linkText: TextView = item?.findViewById(R.id.linkText)!!
        val container: ConstraintLayout = item?.findViewById(R.id.container)!!

        fun setClickListener(item: Instance.Link, listener: ItemClickListener) {
            // Each bind replaces the previous listener, so a recycled row reports the link it
            // shows now, not the one it showed before.
            container.setOnClickListener {
                listener.onItemClick(item)
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val holder: ItemHolder

        if (convertView == null) {
            view =
                LayoutInflater.from(parent?.context).inflate(R.layout.drawer_item, parent, false)
            holder = ItemHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // The tag is set only when a row is inflated here, so any convertView must come from
            // this adapter.
            holder = view.tag as ItemHolder
        }
        val link = data[position]

        holder.linkText.adaptStyle("link")
        holder.linkText.text = link.title

        // This needs a non-null parent, because its context drives the Glide request.
        Glide.with(parent?.context!!)
            .load(App.currentShopInstance.getImageUrl(link.icon))
            .into(holder.linkImage)

        holder.setClickListener(link, listener)
        return view!!
    }

    override fun getItem(position: Int): Instance.Link {
        return data[position]
    }

    /**
     * The position serves as the ID, so IDs are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
