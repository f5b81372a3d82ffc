/*
 * Lists the followable kinds, each paired with the string that stands for it in JSON and in
 * parsing.
 */
package app.following

enum class FollowableType(val value: String) {
    TV_CHANNEL("tv-channel"),
    UCARD_AUTHOR("ucard-author"),
    CONTENT_PROVIDER("content-provider"),
    CAP_TERM("cap-term"),
    PODCAST("podcast"),
    NEWS_TOPIC("news-topic"),
    BLOG_AUTHOR("blog-author"),
    NATIVE_ENTITY("native-entity")
}
