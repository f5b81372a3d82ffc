package app.debug

/**
 * Tags for one subscription update: labels are the tag names, categories their display names,
 * matched by index.
 */
data class SubscriptionTags(val labels: List<String?>?, val categories: List<String?>? = null)
