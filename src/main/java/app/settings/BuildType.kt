package app.settings

enum class BuildType(val value: String) {
    Debug("debug"),
    Dogfood("dogfood"),
    Release("release");

    companion object {
        /**
         * Read from the system property "bus.build.type" (debug, dogfood or release); release
         * when it is unset or unknown.
         */
        fun current(): BuildType {
            val name = System.getProperty("bus.build.type") ?: return Release
            return values().firstOrNull { it.value.equals(name, ignoreCase = true) } ?: Release
        }
    }
}
