/*
 * Builds spinner rows for a list of Instance objects. Each row shows the country, the base URL
 * shortened through trimUrl, and a flag image loaded with Glide. Rows are inflated once and reused
 * through a holder in the view tag. Each bind resets the text, text sizes, styles and image, so a
 * reused row shows only the current item. BaseAdapter's drop-down view delegates to getView, so
 * the closed spinner and the open list look the same.
 */
package com.synovik.adapter

import android.content.Context
import android.util.TypedValue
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
import com.synovik.utils.trimUrl

class InstanceSpinnerAdapter(val context: Context, val listItems: List<Instance>) :
    BaseAdapter() {

    /**
     * Built from the constructor's context and reused for every inflation.
     */
    val inflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return listItems.size
    }

    /**
     * Returns the Instance as Any, so callers must cast it.
     */
    override fun getItem(position: Int): Any {
        return listItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ItemRowHolder(row: View?) {
        val container: ConstraintLayout = row?.findViewById(R.id.container)!!
        val name: TextView = row?.findViewById(R.id.name)!!
        val baseUrl: TextView = row?.findViewById(R.id.baseUrl)!!
        val flagImage: ImageView = row?.findViewById(R.id.flagImage)!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View
        val holder: ItemRowHolder

        if (convertView == null) {
            row = inflater.inflate(R.layout.instance_spinner_item, parent, false)
            holder = ItemRowHolder(row)
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ItemRowHolder
        }

        val instance = listItems[position]

        holder.container.adaptStyle("main_accent")
        holder.name.text = instance.country
        // A null base_url leaves the field empty instead of showing a stale value.
        holder.baseUrl.text = instance.base_url?.trimUrl()
        // getDimension already returns pixels scaled for the screen, so COMPLEX_UNIT_PX applies
        // that size without scaling it a second time.
        holder.name.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            App.appContext().resources.getDimension(R.dimen.text_default)
        )
        holder.baseUrl.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            App.appContext().resources.getDimension(R.dimen.text_default)
        )
        holder.name.adaptStyle("shop_spinner_header")
        holder.baseUrl.adaptStyle("shop_spinner_body")
        Glide.with(context)
            .load(instance.getImageUrl(instance.flag_image!!))
            .into(holder.flagImage)

        return row
    }
}
