package app.util3

/** What a feed fetch read from the response headers besides the body: server date and last change. */
class FetchResult {
    var date: Long = 0L
    var lastModified: Long = 0L
}
