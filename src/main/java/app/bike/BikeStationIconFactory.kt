/*
 * Builds Google Maps marker bitmaps for bike stations, with getIcon as the only public way to get
 * one. Info mode inflates a layout into a fresh IconGenerator on every call and never caches the
 * result. Marker mode returns one shared lazy pin for closed stations. For open stations it
 * renders a coloured count bubble and caches it under a key that encodes the count and display
 * mode. The shared iconGenerator keeps its last colour between calls, so each rendering path sets
 * the colour it needs just before makeIcon.
 */
package app.bike

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.model.BikeStation
import app.resources.DrawableRes
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.settings.SettingsHelper
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.maps.android.ui.IconGenerator

/**
 * Owns all map-marker icon state: the IconGenerator, the cache, and logic for producing
 * the default pin and per-station icons based on [BikeStationDisplay].
 */
class BikeStationIconFactory(
    private val context: Context,
    private val compact: Boolean,
    bikeStationDisplay: SettingsHelper.BikeStationDisplay
) {
    /**
     * Built on first use and then reused for every closed station; clearCache does not reset it.
     */
    private val defaultIcon: BitmapDescriptor by lazy { makeDefaultIcon() }
    /**
     * Shared by makeDefaultIcon and getStationIcon, each of which sets its own colour before
     * rendering.
     */
    private val iconGenerator = IconGenerator(context)
    /**
     * Keys look like "5_Free", "5_Occupied" or "5_e_Occupied". Nothing is ever evicted, so the
     * cache grows with each distinct count until clearCache is called.
     */
    private val iconCache = HashMap<String, BitmapDescriptor>()
    /**
     * Null leaves the title width to the layout; otherwise createInfoIcon derives a capped title
     * width from it.
     */
    var maxTextWidth: Int? = null

    /**
     * Changing the mode does not clear the cache, but the key suffixes keep entries for each mode
     * apart.
     */
    var bikeStationDisplay: SettingsHelper.BikeStationDisplay = bikeStationDisplay

    init {
        iconGenerator.setStyle(IconGenerator.STYLE_BLUE)
        iconGenerator.setColor(ContextCompat.getColor(context, ColorResources.colorFermiumBlack))
    }

    /**
     * Uses a private generator so the shared one's colour is untouched; the icon is rebuilt on
     * every info request.
     */
    private fun createInfoIcon(station: BikeStation): BitmapDescriptor {
        val iconGenerator = IconGenerator(context)
        iconGenerator.setStyle(IconGenerator.STYLE_BLUE)
        val title: String
        val subtitle: CharSequence
        val body: CharSequence
        if (station.open) {
            title = station.getDisplayName(compact)
            // The arguments are the non-electric count and then the electric count; for example,
            // occupied 7 and eOccupied 2 give 5 and 2.
            body = context.getString(ResourceIds2.bike_station_info, station.occupied-station.eOccupied, station.eOccupied)
            subtitle = context.getString(ResourceIds2.bike_station_free, station.free)
        } else {
            // Only closed stations get the black colour; open stations keep the STYLE_BLUE
            // default.
            iconGenerator.setColor(ContextCompat.getColor(context, ColorResources.colorFermiumBlack))
            title = context.getString(ResourceIds2.bike_station_closed, station.getDisplayName(compact))
            subtitle = ""
            body = ""
        }
        // The view is inflated without a parent, so layout params are assigned by hand below.
        val view = LayoutInflater.from(context).inflate(LayoutIds.bike_station_info, null)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Each !! throws if the inflated layout lacks that view id.
        val titleTextView = view.findViewById<TextView>(ViewIds.title)!!
        val subtitleTextView = view.findViewById<TextView>(ViewIds.subtitle)!!
        val bodyTextView = view.findViewById<TextView>(ViewIds.body)!!
        maxTextWidth?.let { width ->
            val horizontalPadding = (view.paddingStart + view.paddingEnd) * 2
            val maxHorizontalPadding = view.resources.getDimensionPixelSize(DimenRes.dimenBikeInfoWindowMaxPaddingPx) * 2
            titleTextView.maxWidth = width - horizontalPadding - maxHorizontalPadding
        }
        titleTextView.text = title
        // An empty body or subtitle is hidden with GONE, so a closed station shows only its title.
        if (body.isNotEmpty()) {
            bodyTextView.text = body
            bodyTextView.visibility = View.VISIBLE
        } else {
            bodyTextView.visibility = View.GONE
        }
        if (subtitle.isNotEmpty()) {
            subtitleTextView.text = subtitle
            subtitleTextView.visibility = View.VISIBLE
        } else {
            subtitleTextView.visibility = View.GONE
        }
        iconGenerator.setContentView(view)
        return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())
    }

    /**
     * Returns a mutable ARGB copy with a badge drawn in its top-left corner; the input bitmap is
     * not changed.
     */
    private fun addCircleBadge(bitmap: Bitmap): Bitmap {
        val bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        // Example: a height of 90 gives badgeSize 30, radius 15, iconSize 20, and bolt bounds from
        // 5 to 25.
        val badgeSize = bitmap.height / 3
        val circleSize = badgeSize.toFloat()
        val iconSize = badgeSize * 2 / 3
        val strokeWidth = 4f
        val r = circleSize / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            style = Paint.Style.FILL
        }

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            this.strokeWidth = 4f
        }

        canvas.drawCircle(r, r, r, paint)
        // The ring radius is shrunk by half the stroke so the stroke stays inside the fill: (30 -
        // 4) / 2 = 13, and the stroke spans 11 to 15.
        canvas.drawCircle(r, r, (circleSize - strokeWidth) / 2, strokePaint)
        // Draw lightning icon
        val icon = ContextCompat.getDrawable(context, DrawableRes.ic_bolt_fill)
        // If the drawable cannot be loaded, the badge is drawn without the bolt.
        icon?.let {
            it.setTint(Color.YELLOW) // Lightning icon color
            val iconHalf = iconSize / 2
            val left = (r - iconHalf).toInt()
            val top = left
            val right = (r + iconHalf).toInt()
            val bottom = right
            it.setBounds(left, top, right, bottom)
            it.draw(canvas)
        }
        return bitmap
    }

    private fun freeKey(station: BikeStation): String {
        return "${station.free}_Free"
    }

    private fun electricOccupiedKey(station: BikeStation): String {
        return "${station.occupied}_e_Occupied"
    }

    /**
     * Compiled for the JVM under the name stationDefaultIcon.
     */
    @JvmName("stationDefaultIcon") private fun getDefaultIcon(): BitmapDescriptor = defaultIcon

    private fun getStationIcon(station: BikeStation): BitmapDescriptor {
        if (!station.open) return getDefaultIcon()

        // The key is computed before any rendering, so a cache hit skips makeIcon entirely.
        val key = when (bikeStationDisplay) {
            SettingsHelper.BikeStationDisplay.Free -> {
                freeKey(station)
            }

            SettingsHelper.BikeStationDisplay.Occupied -> {
                // The electric key is used only when eOccupied is positive; it still carries the
                // total occupied count.
                if (station.eOccupied > 0) electricOccupiedKey(station) else occupiedKey(station)
            }
        }

        val existing: BitmapDescriptor? = iconCache[key]
        if (existing != null) return existing

        val icon = when (bikeStationDisplay) {
            SettingsHelper.BikeStationDisplay.Free -> {
                // The colour is reset here because makeDefaultIcon or the other branch may have
                // left a different one.
                iconGenerator.setColor(ContextCompat.getColor(context, ColorResources.colorFermiumIvyGreen))
                BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(station.free.toString()))
            }

            SettingsHelper.BikeStationDisplay.Occupied -> {
                iconGenerator.setColor(ContextCompat.getColor(context, ColorResources.colorFermiumOrange))
                var bitmap = iconGenerator.makeIcon(station.occupied.toString())
                // A badge is added for any nonzero electric count, on top of the orange bubble.
                if (station.eOccupied != 0) {
                    bitmap = addCircleBadge(bitmap)
                }
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }
        iconCache[key] = icon
        return icon
    }

    /**
     * Draws the resource text in black on the shared generator; it runs once, through the lazy
     * defaultIcon.
     */
    private fun makeDefaultIcon(): BitmapDescriptor {
        val iconText = context.getString(ResourceIds2.bike_station_default)
        iconGenerator.setColor(ContextCompat.getColor(context, ColorResources.colorFermiumBlack))
        return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(iconText))
    }

    private fun occupiedKey(station: BikeStation): String {
        return "${station.occupied}_Occupied"
    }

    /**
     * Drops only the cached bubble icons; the lazy default pin is kept.
     */
    fun clearCache() {
        iconCache.clear()
    }

    /**
     * When forInfo is true, a new info bubble is built on each call; otherwise the cached marker
     * icon is returned.
     */
    fun getIcon(station: BikeStation, forInfo: Boolean): BitmapDescriptor {
        return if (forInfo) {
            createInfoIcon(station)
        } else {
            getStationIcon(station)
        }
    }
}
