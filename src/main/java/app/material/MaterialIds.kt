package app.material

/**
 * Ids of the material components library's own views.
 */
object MaterialIds {
    val designBottomSheet: Int = com.google.android.material.R.id.design_bottom_sheet
}
