/*
 * Shows feature-hint popups anchored to a view, each styled by its GuideType's text and colours.
 * showGuideOnce does nothing for a null anchor or when the build type hides hints. Four guide
 * types each have an AppPreferences flag that is set before the popup is built, so once it is set,
 * later calls for that type return early. ROUTE_REPORT_RESPONSE and PLANT_TREE_COMPLETE have no
 * flag and show on every call.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import app.estimation.AppPreferences
import app.resources2.ColorResources
import app.resources2.ResourceIds2
import ui.featurehint.FeatureHintView

object GuideDialogs {

    /**
     * Each entry pairs a string resource for the hint text with colour resources for the text and
     * the background.
     */
    enum class GuideType(@param:StringRes @field:StringRes val titleRes: Int, @param:ColorRes @field:ColorRes val accentColor: Int, @param:ColorRes @field:ColorRes val backgroundColor: Int) {
        ROUTE_REPORT(ResourceIds2.feature_hint_route_report, ColorResources.feature_hint_accent, ColorResources.feature_hint_background),
        ROUTE_REPORT_RESPONSE(ResourceIds2.feature_hint_route_report_response, ColorResources.feature_hint_response_accent, ColorResources.feature_hint_background),
        PLANT_TREE_COMPLETE(ResourceIds2.feature_hint_plant_tree_complete, ColorResources.feature_hint_accent, ColorResources.feature_hint_background),
        PLANT_TREE_FIRST_TIME(ResourceIds2.feature_hint_plant_tree_first_time, ColorResources.feature_hint_accent, ColorResources.feature_hint_background),
        PLANT_TREE_VIEW_GUIDE_BOOK(ResourceIds2.feature_hint_plant_tree_view_guide_book, ColorResources.feature_hint_accent, ColorResources.feature_hint_background),
        METRO_SWITCH(ResourceIds2.feature_hint_metro_switch, ColorResources.feature_hint_accent, ColorResources.feature_hint_background)
    }

    /**
     * Converts the type's resource ids into a string and colours from the given context, then
     * builds a hint tied to the anchor and window.
     */
    private fun buildGuide(context: Context, anchorView: View, window: Window, type: GuideType): FeatureHintView {
        return FeatureHintView.Builder(context, window, anchorView)
                .setText(context.resources.getString(type.titleRes))
                .setBackgroundColor(context.resources.getColor(type.backgroundColor))
                .setTextColor(context.resources.getColor(type.accentColor))
                .setShouldMoveWithAnchor(true)
                .build()
    }

    fun showGuideOnce(activity: Activity, window: Window? = null, anchorView: View?, type: GuideType) {
        if (anchorView == null || AppEnvironment.buildType.hidesFeatureHints()) {
            return
        }

        when (type) {
            // The flag is set before the popup is built, so the guide counts as shown even if
            // showing it fails afterwards.
            GuideType.ROUTE_REPORT -> if (!AppPreferences.garlaDexFeatureCueShowed) {
                AppPreferences.garlaDexFeatureCueShowed = true
            } else {
                return
            }
            GuideType.PLANT_TREE_FIRST_TIME -> if (!AppPreferences.plantTreeFeatureCueShowed) {
                AppPreferences.plantTreeFeatureCueShowed = true
            } else {
                return
            }
            GuideType.PLANT_TREE_VIEW_GUIDE_BOOK -> if (!AppPreferences.plantTreeCheckIllustratedBookFeatureCueShowed) {
                AppPreferences.plantTreeCheckIllustratedBookFeatureCueShowed = true
            } else {
                return
            }
            GuideType.METRO_SWITCH -> if (!AppPreferences.metroSwitchFeatureCueShowed) {
                AppPreferences.metroSwitchFeatureCueShowed = true
            } else {
                return
            }
            // These two types have no preference gate and fall through to show each time.
            GuideType.ROUTE_REPORT_RESPONSE, GuideType.PLANT_TREE_COMPLETE -> {}
        }

        // Falls back to the activity's own window when the caller passes none.
        val usedWindow = window ?: activity.window
        buildGuide(activity, anchorView, usedWindow, type).show()

    }
}
