/*
 * Shows a RecyclerView list of apps. Tapping a row adds or removes its package name in a shared
 * selected set. Selected rows, outside simple mode, also show per-app settings for a display name
 * and a custom banner. The adapter edits the caller's selected set and artwork map in place and
 * reports each change through the callbacks. Picking and removing a banner are left to the caller,
 * and refreshArtwork rebinds every row so the banner status shows artwork changed elsewhere.
 */
package com.zaltazo.iplaykiosk.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.zaltazo.iplaykiosk.PortalAppArtwork
import com.zaltazo.iplaykiosk.R
import com.zaltazo.iplaykiosk.model.AppEntry

import java.io.File

class GameMenuAppAdapter(
    private var apps: List<AppEntry>,
    private val selected: MutableSet<String>,
    private val artwork: MutableMap<String, PortalAppArtwork>,
    private val onSelectionChanged: (Set<String>) -> Unit,
    private val onArtworkChanged: (PortalAppArtwork) -> Unit,
    private val onPickBanner: (AppEntry) -> Unit,
    private val onRemoveBanner: (AppEntry) -> Unit,
    private val simpleMode: Boolean = false
) : RecyclerView.Adapter<GameMenuAppAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.gameMenuAppIcon)
        val label: TextView = view.findViewById(R.id.gameMenuAppLabel)
        val checkbox: CheckBox = view.findViewById(R.id.gameMenuAppCheck)
        val settings: LinearLayout = view.findViewById(R.id.gameMenuAppSettings)
        val displayName: TextInputEditText = view.findViewById(R.id.inputGameMenuDisplayName)
        val useBanner: SwitchMaterial = view.findViewById(R.id.chkUseCustomBanner)
        val bannerStatus: TextView = view.findViewById(R.id.textBannerStatus)
        val pickBanner: MaterialButton = view.findViewById(R.id.btnPickBanner)
        val removeBanner: MaterialButton = view.findViewById(R.id.btnRemoveBanner)
        /**
         * The watcher is kept so a later bind can detach it; otherwise a recycled holder would
         * pile up watchers that still write edits to packages it no longer shows.
         */
        var nameWatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_game_menu_app, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = apps[position]
        // When a package has no artwork, a default instance is used only for binding; nothing is
        // stored until an edit saves it.
        val art = artwork[entry.packageName] ?: PortalAppArtwork(entry.packageName)
        val isSelected = selected.contains(entry.packageName)

        (holder.itemView as? MaterialCardView)?.let { card ->
            if (simpleMode) {
                card.strokeWidth = 0
                card.setCardBackgroundColor(Color.TRANSPARENT)
            }
        }
        holder.icon.visibility = if (simpleMode) View.GONE else View.VISIBLE
        holder.icon.setImageDrawable(entry.icon)
        holder.label.text = entry.label
        // The listener is cleared before isChecked is set, so setting the bound state cannot fire
        // a listener left over from an earlier bind.
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.checkbox.isChecked = isSelected
        holder.settings.visibility = if (isSelected && !simpleMode) View.VISIBLE else View.GONE

        // The old watcher is removed before setText, so loading the bound name does not save it
        // back into artwork, possibly under the previous package.
        holder.nameWatcher?.let { holder.displayName.removeTextChangedListener(it) }
        holder.displayName.setText(art.customDisplayName)
        holder.nameWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The latest stored artwork is read at edit time rather than the captured art, so
                // a banner toggle made since binding is not overwritten; refresh is false so the
                // list does not rebind while the user is typing.
                saveArtwork(latestArtwork(entry.packageName).copy(customDisplayName = s?.toString().orEmpty()), false)
            }
        }
        holder.displayName.addTextChangedListener(holder.nameWatcher)

        holder.useBanner.setOnCheckedChangeListener(null)
        holder.useBanner.isChecked = art.customBannerEnabled
        // A banner toggle passes refresh true, so every row rebinds with the new state.
        holder.useBanner.setOnCheckedChangeListener { _, checked ->
            saveArtwork(latestArtwork(entry.packageName).copy(customBannerEnabled = checked), true)
        }
        // A stored path counts only if it is non-blank and the file still exists; a path to a
        // deleted file shows "No custom banner".
        holder.bannerStatus.text = if (art.bannerImagePath.isNotBlank() && File(art.bannerImagePath).exists()) {
            "Banner saved"
        } else {
            "No custom banner"
        }
        holder.pickBanner.setOnClickListener { onPickBanner(entry) }
        holder.removeBanner.setOnClickListener { onRemoveBanner(entry) }

        // For example, tapping an unselected row adds its package, passes the same mutable set to
        // the callback, and rebinds this row so its settings panel appears.
        val toggle = View.OnClickListener {
            if (selected.contains(entry.packageName)) {
                selected.remove(entry.packageName)
            } else {
                selected.add(entry.packageName)
            }
            onSelectionChanged(selected)
            notifyItemChanged(position)
        }
        holder.itemView.setOnClickListener(toggle)
        // A checkbox click flips the box itself, and the rebind then resets it from the selected
        // set.
        holder.checkbox.setOnClickListener(toggle)
    }

    fun update(newList: List<AppEntry>) {
        apps = newList
        // Positions may all change, so every row is rebound.
        notifyDataSetChanged()
    }

    fun refreshArtwork() {
        notifyDataSetChanged()
    }

    private fun latestArtwork(packageName: String): PortalAppArtwork =
        artwork[packageName] ?: PortalAppArtwork(packageName)

    /**
     * The map is updated before the callback runs, so any code that reads artwork from the
     * callback sees the new item.
     */
    private fun saveArtwork(item: PortalAppArtwork, refresh: Boolean) {
        artwork[item.packageName] = item
        onArtworkChanged(item)
        if (refresh) notifyDataSetChanged()
    }
}
