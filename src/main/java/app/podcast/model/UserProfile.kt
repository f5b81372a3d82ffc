package app.podcast.model

/**
 * The signed-in user handed to the podcast screens; NONE stands for signed out.
 */
data class UserProfile(val guid: String?) {
    companion object {
        @JvmField
        val NONE = UserProfile(null)

        @JvmStatic
        fun getNone(): UserProfile = NONE

        @JvmStatic
        fun empty(): UserProfile = NONE
    }
}
