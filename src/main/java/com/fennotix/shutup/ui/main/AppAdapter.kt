/*
 * Shows a list of AppInfo entries in a RecyclerView. Each row is inflated from item_app, and the
 * app's name and icon are bound from the entry at that row's position in appList.
 */
package com.fennotix.shutup.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fennotix.shutup.R
import com.fennotix.shutup.ui.AppInfo
import kotlinx.android.synthetic.main.item_app.view.*

class AppAdapter(var appList: List<AppInfo>) : RecyclerView.Adapter<AppAdapter.ViewHolder>(){

    override fun getItemCount() = appList.size

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Views are looked up by id inside this row's own itemView, so each row sets only its own
        // name and icon.
        holder.itemView.apply {
            val item = appList[position]
            name.text = item.name
            icon.setImageDrawable(item.icon)
        }
    }
}
