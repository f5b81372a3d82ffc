package app.pageconfig

/**
 * Screen, action, result and link events the host app handles.
 */
interface ClickDelegate {
    fun onScreen(screenId: String)
    fun onAction(screenId: String, action: String)
    fun onResult(callback: (Boolean) -> Unit)
    fun onLinkClick(url: String, source: String, title: String, moduleId: String)
}
