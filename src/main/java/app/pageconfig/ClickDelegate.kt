package app.pageconfig

/**
 * Screen, action, result and link events the host app handles.
 */
interface ClickDelegate {
    fun onScreen(screenId: String)
    fun onAction(screenId: String, action: String)
    fun onResult(callback: (Boolean) -> Unit)
    fun onLinkClick(url: String, source: String, title: String, moduleId: String)

    fun requireLogin(callback: (Boolean) -> Unit) = onResult(callback)
    fun requireSignIn(callback: (Boolean) -> Unit) = onResult(callback)
    fun check(callback: (Boolean) -> Unit) = onResult(callback)
    fun openUrl(url: String) = onScreen(url)
    fun playPodcast(podcastId: String, podcastTitle: String) = onAction(podcastId, podcastTitle)
}
