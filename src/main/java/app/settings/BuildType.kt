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
}
