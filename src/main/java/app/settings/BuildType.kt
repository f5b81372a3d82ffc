package app.settings

enum class BuildType {
    Debug,
    Dogfood,
    Release;

    companion object {
        @JvmStatic
        fun current(): BuildType =
            entries.firstOrNull { it.name.equals(System.getProperty("bus.build.type"), ignoreCase = true) } ?: Release
    }

    /**
     * Debug builds skip pop-up promotions and one-time feature hints; internal builds share a
     * screenshot instead of text.
     */
    fun isExcluded(): Boolean = this == Debug

    fun hidesFeatureHints(): Boolean = this == Debug

    fun isScreenshotShareEnabled(): Boolean = this == Debug || this == Dogfood
}
