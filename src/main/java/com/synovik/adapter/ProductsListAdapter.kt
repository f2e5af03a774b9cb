/*
 * Binds NNP items into product rows. The title is always shown. An image loaded with Glide is
 * shown when image_url is present; otherwise the row shows non-blank text, or neither. Every
 * branch sets the visibility of both views, so a recycled holder never shows content from its
 * previous item. dataChanged replaces the list and rebinds all rows, and taps pass the bound item
 * to the listener.
 */
package com.synovik.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.synovik.App
import com.synovik.R
import com.synovik.model.NNP
import com.synovik.utils.adaptStyle

class ProductsListAdapter(var data:List<NNP>, var listener: ItemClickListener): RecyclerView.Adapter<ProductsListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val image: ImageView = itemView.findViewById(R.id.image)
        val text: TextView = itemView.findViewById(R.id.text)
        val container: ConstraintLayout = itemView.findViewById(R.id.container)

        fun setClickListener(item: NNP, listener: ProductsListAdapter.ItemClickListener) {
            container.setOnClickListener {
                listener.onItemClick(item)
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(item: NNP)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsListAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.product_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun onBindViewHolder(holder: ProductsListAdapter.ViewHolder, position: Int) {
        val nnp = data[position]
        holder.title.text = nnp.content?.title
        // The size is in pixels because getDimension has already applied screen density.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.appContext().resources.getDimension(R.dimen.text_nnp_header))
        holder.title.adaptStyle("nnp_header_products")
        // An image takes priority: an item with both image_url and text shows only the image.
        if (nnp.content?.image_url != null) {
            holder.text.visibility = View.GONE
            holder.image.visibility = View.VISIBLE
            // This uses the application context, so the load is tied to the app's lifecycle rather
            // than to any single screen.
            Glide.with(App.appContext())
                .load(nnp.content?.image_url)
                .into(holder.image)
        } else {
            // With neither an image nor non-blank text, both views are hidden, so a recycled row
            // does not keep the item it showed before.
            if (!nnp.content?.text.isNullOrBlank()) {
                holder.text.visibility = View.VISIBLE
                holder.image.visibility = View.GONE
                holder.text.text = nnp.content?.text
            } else {
                holder.text.visibility = View.GONE
                holder.image.visibility = View.GONE
            }
        }
        // Each bind replaces the previous click listener with one for the current item.
        holder.setClickListener(nnp, listener)
    }

    /**
     * Swaps in the new list and rebinds every visible row at once.
     */
    fun dataChanged(newData: List<NNP>) {
        this.data = newData
        notifyDataSetChanged()
    }
}
