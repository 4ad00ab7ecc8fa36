/*
 * Shows apps as checkable rows and keeps a shared set of chosen package names in step with taps.
 * Binding reads each row's checked state from that set. A tap flips the package in the set through
 * toggle, reports the set to the caller and rebinds every row. update swaps the list and leaves
 * the selection as it is.
 */
package com.zaltazo.iplaykiosk.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltazo.iplaykiosk.R
import com.zaltazo.iplaykiosk.model.AppEntry

/**
 * Checkbox list of launchable apps. [selected] is the set of checked package
 * names; the adapter mutates it in place and calls [onChanged] after every
 * toggle.
 */
class AdminAppAdapter(
    private var apps: List<AppEntry>,
    private val selected: MutableSet<String>,
    private val onChanged: (Set<String>) -> Unit,
) : RecyclerView.Adapter<AdminAppAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_app, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = apps[position]
        holder.icon.setImageDrawable(entry.icon)
        holder.label.text = entry.label
        holder.checkbox.isChecked = selected.contains(entry.packageName)
        // The row and the checkbox both call the same toggle, so a tap anywhere on the row flips
        // the selection once.
        holder.itemView.setOnClickListener { toggle(entry) }
        holder.checkbox.setOnClickListener { toggle(entry) }
    }

    private fun toggle(entry: AppEntry) {
        if (selected.contains(entry.packageName)) {
            selected.remove(entry.packageName)
        } else {
            selected.add(entry.packageName)
        }
        // The callback is handed the adapter's own mutable set, so later toggles change what it
        // received. notifyDataSetChanged then rebinds every row so each checkbox matches the set
        // again.
        onChanged(selected)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = apps.size

    fun update(newList: List<AppEntry>) {
        apps = newList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.adminAppIcon)
        val label: TextView = view.findViewById(R.id.adminAppLabel)
        val checkbox: CheckBox = view.findViewById(R.id.adminAppCheck)
    }
}
