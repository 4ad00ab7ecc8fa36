/*
 * Renders launcher app cards in two styles: a plain icon card, and a game-menu card with optional
 * banner art, a category subtitle, size scaling and a border or image background. The setters
 * change shared state and call notifyDataSetChanged only when a value differs. onBindViewHolder
 * reads that state for each row, sizing the card first and styling its border last. Switching mode
 * changes the view type, so rows are inflated from the other layout. The card background image is
 * decoded once per path, and each card gets its own copy.
 */
package com.zaltazo.iplaykiosk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.zaltazo.iplaykiosk.R
import com.zaltazo.iplaykiosk.model.AppEntry

import java.io.File

class DashboardAdapter(
    private var apps: List<AppEntry>,
    private val onLaunch: (AppEntry) -> Unit,
) : RecyclerView.Adapter<DashboardAdapter.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_GAME_MENU = 1
        /**
         * These bound the card size percentage: setGameMenuCardSizePercent turns 200 into 150 and
         * 30 into 45.
         */
        private const val MIN_GAME_MENU_CARD_SIZE = 45
        private const val MAX_GAME_MENU_CARD_SIZE = 150
        // Dark, mostly opaque card fill.
        private val DEFAULT_GAME_MENU_CARD_FILL = Color.argb(217, 20, 23, 25)
        // Translucent grey card border.
        private val DEFAULT_GAME_MENU_CARD_BORDER = Color.argb(109, 119, 128, 138)
    }

    private var gameMenuMode = false
    private var gameMenuCardSizePercent = 100
    private var gameMenuCardBorderColor: Int? = null
    private var gameMenuCardBackgroundPath: String = ""
    /**
     * This is the path the cached drawable came from; loadGameMenuCardBackground compares it with
     * the current path to decide whether to decode again.
     */
    private var cachedGameMenuCardBackgroundPath: String = ""
    private var cachedGameMenuCardBackground: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutRes = if (viewType == VIEW_TYPE_GAME_MENU) {
            R.layout.item_app_card
        } else {
            R.layout.item_app_card_default
        }
        val v = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int =
        if (gameMenuMode) VIEW_TYPE_GAME_MENU else VIEW_TYPE_DEFAULT

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = apps[position]
        applyGameMenuCardSize(holder)
        // Banners are looked up only in game-menu mode. A missing or undecodable file gives null,
        // and the app icon is shown instead.
        val bannerDrawable = if (gameMenuMode) {
            loadBannerDrawable(holder.itemView.context, entry.bannerImagePath)
        } else {
            null
        }
        holder.icon.setImageDrawable(bannerDrawable ?: entry.icon)
        // A banner is stretched to fill the frame with no padding, while an icon is centered with
        // padding scaled to the card size.
        holder.icon.scaleType = if (bannerDrawable != null) {
            ImageView.ScaleType.FIT_XY
        } else {
            ImageView.ScaleType.FIT_CENTER
        }
        val iconPadding = if (bannerDrawable != null) 0 else scaledIconPadding(holder)
        holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        // Outside game-menu mode, or when no display label is set, the app's own label is used.
        val displayLabel = if (gameMenuMode && entry.displayLabel.isNotBlank()) {
            entry.displayLabel
        } else {
            entry.label
        }
        holder.label.text = displayLabel
        holder.subtitle.text = if (gameMenuMode) entry.categoryLabel else ""
        holder.subtitle.visibility = if (gameMenuMode && entry.categoryLabel.isNotBlank()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        applyGameMenuCardBorder(holder)
        holder.itemView.setOnClickListener { onLaunch(entry) }
    }

    override fun getItemCount(): Int = apps.size

    fun update(newList: List<AppEntry>) {
        apps = newList
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers can keep it while update replaces the list.
     */
    fun appsSnapshot(): List<AppEntry> = apps.toList()

    fun isEmpty(): Boolean = apps.isEmpty()

    fun setGameMenuMode(enabled: Boolean) {
        // The early returns in these setters avoid rebinding every row when nothing changed.
        if (gameMenuMode == enabled) return
        gameMenuMode = enabled
        notifyDataSetChanged()
    }

    fun setGameMenuCardSizePercent(percent: Int) {
        val coerced = percent.coerceIn(MIN_GAME_MENU_CARD_SIZE, MAX_GAME_MENU_CARD_SIZE)
        if (gameMenuCardSizePercent == coerced) return
        gameMenuCardSizePercent = coerced
        notifyDataSetChanged()
    }

    fun setGameMenuCardBorderColor(color: Int?) {
        if (gameMenuCardBorderColor == color) return
        gameMenuCardBorderColor = color
        notifyDataSetChanged()
    }

    fun setGameMenuCardBackgroundPath(path: String) {
        if (gameMenuCardBackgroundPath == path) return
        gameMenuCardBackgroundPath = path
        // Clearing the cache makes the next bind decode the new file.
        cachedGameMenuCardBackgroundPath = ""
        cachedGameMenuCardBackground = null
        notifyDataSetChanged()
    }

    private fun applyGameMenuCardSize(holder: ViewHolder) {
        if (!gameMenuMode) return
        val density = holder.itemView.resources.displayMetrics.density
        // At 50 percent the scale is 0.5, so the frame is 75dp tall and the margin is 4dp. The
        // label's 7sp is clamped up to 8sp and the subtitle's 5.5sp up to 7sp.
        val scale = gameMenuCardSizePercent / 100f

        // Artwork frame height scales with the card size, with a 52dp floor.
        val frame = holder.itemView.findViewById<View>(R.id.appIconFrame)
        val frameLp = frame.layoutParams
        frameLp.height = (150f * scale * density).toInt()
            .coerceAtLeast((52f * density).toInt())
        frame.layoutParams = frameLp

        // The margin follows the card size but stays between 3dp and 8dp; at 150 percent, 12dp is
        // capped at 8dp.
        val itemCornerDp = (8f * scale).coerceIn(3f, 8f)
        val marginLp = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams
        if (marginLp != null) {
            val pad = (itemCornerDp * density).toInt()
            marginLp.setMargins(pad, pad, pad, pad)
            holder.itemView.layoutParams = marginLp
        }

        holder.label.textSize = (14f * scale).coerceIn(8f, 16f)
        holder.label.maxLines = if (gameMenuCardSizePercent <= 60) 2 else 1

        holder.subtitle.textSize = (11f * scale).coerceIn(7f, 13f)
        holder.subtitle.maxLines = if (gameMenuCardSizePercent <= 60) 2 else 1
    }

    private fun applyGameMenuCardBorder(holder: ViewHolder) {
        // Only a MaterialCardView root is styled; other roots, and any card outside game-menu
        // mode, keep their layout styling.
        val card = holder.itemView as? MaterialCardView ?: return
        if (!gameMenuMode) return
        val background = loadGameMenuCardBackground(holder.itemView.context)
        val backgroundView = holder.cardBackground
        if (background != null) {
            backgroundView?.visibility = View.VISIBLE
            backgroundView?.setImageDrawable(background)
            // The height is set after layout, when the card's size is known. It falls back from
            // height to measured height to the image's own measured height, and is written only
            // when it differs.
            backgroundView?.post {
                val targetHeight = when {
                    holder.itemView.height > 0 -> holder.itemView.height
                    holder.itemView.measuredHeight > 0 -> holder.itemView.measuredHeight
                    else -> backgroundView.measuredHeight
                }
                if (targetHeight > 0 &&
                    backgroundView.layoutParams.height != targetHeight
                ) {
                    val lp = backgroundView.layoutParams
                    lp.height = targetHeight
                    backgroundView.layoutParams = lp
                }
            }
            (background as? AnimatedImageDrawable)?.apply {
                repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                start()
            }
            // The card fill and stroke are cleared so the image is the only visible background.
            card.setCardBackgroundColor(Color.TRANSPARENT)
            card.strokeWidth = 0
            card.strokeColor = Color.TRANSPARENT
            return
        }

        backgroundView?.visibility = View.GONE
        backgroundView?.setImageDrawable(null)
        // This resets the height set by the posted resize, since holders are recycled between
        // rows.
        backgroundView?.layoutParams = backgroundView?.layoutParams?.apply {
            height = 1
        }

        // Without an image, the card gets the dark default fill and a stroke of about 1dp, never
        // under 1 pixel; a density of 2.75 gives 2 pixels.
        card.setCardBackgroundColor(DEFAULT_GAME_MENU_CARD_FILL)
        card.strokeColor = gameMenuCardBorderColor ?: DEFAULT_GAME_MENU_CARD_BORDER
        card.strokeWidth = (1f * holder.itemView.resources.displayMetrics.density)
            .toInt()
            .coerceAtLeast(1)
    }

    private fun loadGameMenuCardBackground(context: Context): Drawable? {
        if (gameMenuCardBackgroundPath.isBlank()) {
            return null
        }
        // The new path is recorded before decoding. A file that fails to decode is therefore
        // cached as null and not retried until the path changes.
        if (cachedGameMenuCardBackgroundPath != gameMenuCardBackgroundPath) {
            cachedGameMenuCardBackgroundPath = gameMenuCardBackgroundPath
            cachedGameMenuCardBackground = loadBannerDrawable(
                context,
                gameMenuCardBackgroundPath,
            )
        }
        val bg = cachedGameMenuCardBackground ?: return null
        // Return a separate drawable per card rather than the cached instance.
        return bg.constantState?.newDrawable(context.resources)?.mutate()
            ?: bg.mutate()
    }

    private fun scaledIconPadding(holder: ViewHolder): Int {
        if (!gameMenuMode) return 0
        val density = holder.itemView.resources.displayMetrics.density
        // The padding is 22 percent of the size percentage in dp, kept within 4dp to 24dp. 100
        // gives 22dp, 150 gives 33dp capped at 24dp, and 45 gives 9.9dp.
        val dp = (22f * gameMenuCardSizePercent / 100f).coerceIn(4f, 24f)
        return (dp * density).toInt()
    }

    private fun loadBannerDrawable(context: Context, path: String): Drawable? {
        if (path.isBlank()) return null
        val file = File(path)
        if (!file.exists()) return null
        // From API 28, ImageDecoder is used and can yield animated drawables; older releases use
        // Drawable.createFromPath. Any exception thrown while decoding becomes null.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file))
            } else {
                Drawable.createFromPath(file.absolutePath)
            }
        }.getOrNull()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardBackground: ImageView? = view.findViewById(R.id.appCardBackground)
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val label: TextView = view.findViewById(R.id.appLabel)
        val subtitle: TextView = view.findViewById(R.id.appSubtitle)
    }
}
