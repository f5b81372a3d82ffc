package app.tracklist

import app.common.DensityUtil
import app.episode.ui.EpisodeUIModel
import app.format.TimeFormatter
import app.pageconfig.PctSdk
import app.player.ui.PlayerUIModel
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.yahoo.widget.FujiLoader
import podcast.R.color as Colors
import podcast.R.drawable as DrawableIds
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds
import podcast.R.string as Strings
import podcast.R.style as Styles

/**
 * Binds one track row. bind() must run before any click, seek or spinner callback, because they
 * all read the track from the item view's tag.
 */
class TrackViewHolder2(itemView: View,
                       private val listener: ActionListener) : RecyclerView.ViewHolder(itemView) {

    // The bound track is kept as a tag on the item view.
    val track: PlayerUIModel
        get() = itemView.getTag(IdRes.track_tag) as PlayerUIModel

    private val playPauseIcon: ImageView = itemView.findViewById(IdRes.play_pause_icon)
    private val titleText: TextView = itemView.findViewById(IdRes.title_text)
    private val subtitleText: TextView = itemView.findViewById(IdRes.subtitle_text)
    private val loader: FujiLoader = itemView.findViewById(IdRes.loader)
    private val seekBar = itemView.findViewById<SeekBar>(IdRes.seek_bar)
    private val progressBar = itemView.findViewById<ProgressBar>(IdRes.progress_bar)
    private val downloadButton = itemView.findViewById<ImageView>(IdRes.download_button)
    private val deleteButton = itemView.findViewById<ImageView>(IdRes.delete_button)
    private val speedSpinner = itemView.findViewById<Spinner>(IdRes.speed_spinner)
    private val menuButton = itemView.findViewById<ImageView>(IdRes.menu_button)
    private lateinit var menuPopupWindow: PopupWindow

    init {

        menuPopupWindow = PopupWindow(itemView.context)
        var popupView = LayoutInflater.from(itemView.context)
                .inflate(LayoutIds.track_menu_popup, null)
        val pctSdk = PctSdk

        // The share item stays in its layout default state unless the share feature is enabled in
        // config.
        if (pctSdk.config.features.share.enabled) {
            val shareView = popupView.findViewById<View>(IdRes.share_menu_item)
            shareView.visibility = View.VISIBLE
            shareView.setOnClickListener { this.onShareMenuItemClicked(it) }
        }

        val deleteView = popupView.findViewById<View>(IdRes.delete_menu_item)
        deleteView.setOnClickListener { this.onDeleteMenuItemClicked(it) }

        // Measured with unspecified size up front so showMenuPopup can read the popup's
        // measuredWidth before it is ever shown.
        popupView.measure(0, 0)

        menuPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        menuPopupWindow.contentView = popupView
        menuPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        menuPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        menuPopupWindow.elevation = DensityUtil.dpToPx(itemView.context, 4f) * 1f
        // A focusable popup takes input focus, so touching outside it or pressing back dismisses
        // it.
        menuPopupWindow.isFocusable = true

        playPauseIcon.setOnClickListener { this.onPlayPauseClicked(it) }

        loader.setColorFilter(PctSdk.config.theme.primaryColor, PorterDuff.Mode.SRC_ATOP)

        // Removes the default inset for the thumb so the track reaches the view's edges.
        seekBar.setPadding(0, 0, 0, 0)
        seekBar.thumbOffset = 0

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only a drag rewrites the title with the dragged position. Updates made in bind()
                // keep the title text it sets.
                if (fromUser) {
                    titleText.text = TimeFormatter.formatTimer(itemView.context, progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                bar?.run { listener.onSeekStart(track.episodeUIModel) }
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                // The bar counts whole seconds, so its value is turned back into milliseconds for
                // the listener, e.g. 90 becomes 90000.
                bar?.run { listener.onSeek(track.episodeUIModel, bar.progress.toLong() * 1000) }
            }
        })
        downloadButton.setOnClickListener { this.onDownloadClicked(it) }

        deleteButton.setOnClickListener { this.onDeleteClicked(it) }

        val speedFormatString = itemView.context.getString(Strings.speed_format)
        // With the default format, 0.5f gives "0.5", 1.5f gives "1.5", and 1f gives "1.0", which
        // the replace shortens to "1".
        val speedArray = speedOptions.map { speed ->
            String.format(speedFormatString, String.format("%.1f", speed).replace(".0", ""))
        }

        val spinnerAdapter = ArrayAdapter(itemView.context, LayoutIds.speed_spinner_item, speedArray)
        spinnerAdapter.setDropDownViewResource(LayoutIds.speed_spinner_dropdown_item)

        speedSpinner.adapter = spinnerAdapter
        speedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The position indexes speedOptions directly because the adapter rows were built
                // from that list in the same order.
                listener.onSpeedChanged(track.episodeUIModel, speedOptions[i])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        // Starts hidden so the first now-playing bind always syncs the spinner selection.
        speedSpinner.visibility = View.INVISIBLE

        menuButton.setOnClickListener { this.showMenuPopup(it) }
    }

    private fun onShareMenuItemClicked(view: View) {
        menuPopupWindow.dismiss()
        listener.onShare(track.episodeUIModel)
    }

    private fun onDeleteMenuItemClicked(view: View) {
        menuPopupWindow.dismiss()
        showConfirmDialog()
    }

    private fun showConfirmDialog() {
        itemView.context?.let {
            val confirmMessage = TextView(it).apply {
                text = it.getString(Strings.delete_confirm_message)
                setTextColor(ContextCompat.getColor(it, Colors.dialog_text))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                val dpPadding = DensityUtil.dpToPx(it, 20f)
                setPadding(dpPadding, DensityUtil.dpToPx(it, 24f), dpPadding, 0)
            }
            val dialog = AlertDialog.Builder(it, Styles.alert_dialog)
                    .setView(confirmMessage)
                    .setPositiveButton(it.getString(Strings.delete_confirm)) { di, i ->
                        onConfirmDelete(di, i)
                    }
                    .setNegativeButton(it.getString(Strings.delete_cancel)) { di, i ->
                        onCancelDelete(di, i)
                    }
                    .create()

            // The buttons are tinted once the dialog is showing, when getButton returns them.
            dialog.setOnShowListener { di -> tintDialogButtons(dialog, di) }
            dialog.show()
        }

    }

    private fun onConfirmDelete(di: DialogInterface, i: Int) {
        listener?.onConfirmDelete()
    }

    private fun onCancelDelete(di: DialogInterface, i: Int) {
        di.cancel()
    }

    private fun tintDialogButtons(dialog: AlertDialog, di: DialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(PctSdk.config.theme.primaryColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(PctSdk.config.theme.primaryColor)
    }

    // Places the popup right-aligned with the menu button, just below it.
    private fun showMenuPopup(view: View) {
        val location = IntArray(2)
        menuButton.getLocationOnScreen(location)
        // Example: a button at x=1000 that is 48 px wide, with a 200 px popup, gives x=848, so
        // their right edges line up.
        val x = location[0] + menuButton.measuredWidth - menuPopupWindow.contentView.measuredWidth
        val y = location[1] + menuButton.measuredHeight
        menuPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y)
    }

    private fun onPlayPauseClicked(view: View) {
        listener.onPlayPause(track.episodeUIModel)
    }

    private fun onDownloadClicked(view: View) {
        listener.onDownload(track.episodeUIModel)
    }

    private fun onDeleteClicked(view: View) {
        listener.onDelete(track.episodeUIModel)
    }

    fun bind(track: PlayerUIModel) {
        itemView.setTag(IdRes.track_tag, track)

        // The saved speed is pushed into the spinner only when the row first becomes the
        // now-playing one (spinner not yet visible). setSelection fires onItemSelected, which
        // reports the speed to the listener.
        if (this.speedSpinner.visibility != View.VISIBLE && track.episodeUIModel.nowPlaying) {
            val position = speedOptions.indexOf(track.playSpeed)
            if (position != this.speedSpinner.selectedItemPosition) {
                speedSpinner.setSelection(position)
            }
        }

        // INVISIBLE rather than GONE keeps each control's space, so rows don't shift when the
        // now-playing track changes.
        speedSpinner.visibility = if (track.episodeUIModel.nowPlaying) View.VISIBLE else View.INVISIBLE
        deleteButton.visibility = if (track.episodeUIModel.nowPlaying) View.VISIBLE else View.INVISIBLE
        downloadButton.visibility = if (track.episodeUIModel.nowPlaying) View.VISIBLE else View.INVISIBLE

        playPauseIcon.setImageResource(
                if (track.episodeUIModel.nowPlaying && track.episodeUIModel.playing) DrawableIds.ic_pause else DrawableIds.ic_play)

        subtitleText.text = track.episodeUIModel.durationDisplayText
        titleText.text = track.playProgressDisplayText

        // The loader replaces both text lines only while the now-playing track is playing and
        // still loading.
        if (track.episodeUIModel.nowPlaying && track.episodeUIModel.playing && track.episodeUIModel.loading) {
            loader.visibility = View.VISIBLE
            subtitleText.visibility = View.GONE
            titleText.visibility = View.GONE
        } else {
            loader.visibility = View.GONE
            subtitleText.visibility = View.VISIBLE
            titleText.visibility = View.VISIBLE
        }

        if (track.episodeUIModel.nowPlaying) {
            seekBar.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE

            seekBar.progressTintList = ColorStateList.valueOf(
                    ResourcesCompat.getColor(itemView.resources, Colors.seek_bar_progress, null))
            // Both bars use seconds. For example, durationMillis 3725000 gives max 3725, and the
            // Int conversion limits the range.
            seekBar.max = (track.episodeUIModel.durationMillis / 1000).toInt()
            seekBar.progress = (track.episodeUIModel.playingProgressMillis / 1000).toInt()
        } else {
            seekBar.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE

            progressBar.progressTintList = ColorStateList.valueOf(
                    PctSdk.config.theme.primaryColor)
            progressBar.max = (track.episodeUIModel.durationMillis / 1000).toInt()
            progressBar.progress = (track.episodeUIModel.playingProgressMillis / 1000).toInt()
        }

        seekBar.progressTintList = ColorStateList.valueOf(
                if (track.episodeUIModel.nowPlaying)
                    ResourcesCompat.getColor(itemView.resources, Colors.seek_bar_progress, null)
                else
                    PctSdk.config.theme.primaryColor
        )
        seekBar.max = (track.episodeUIModel.durationMillis / 1000).toInt()
        seekBar.progress = (track.episodeUIModel.playingProgressMillis / 1000).toInt()
    }

    companion object SpeedOptions {
        /**
         * Order matters: spinner positions and the indexOf lookup in bind() map onto this list.
         */
        val speedOptions: ArrayList<Float> = arrayListOf(0.5f, 1f, 1.5f, 2f)
    }

    interface ActionListener {
        fun onConfirmDelete()

        fun onPlayPause(track: EpisodeUIModel)

        fun onDownload(track: EpisodeUIModel)

        fun onDelete(track: EpisodeUIModel)

        fun onShare(track: EpisodeUIModel)

        fun onSpeedChanged(track: EpisodeUIModel, speed: Float)

        fun onSeekStart(track: EpisodeUIModel)

        fun onSeek(track: EpisodeUIModel, progress: Long)
    }
}
