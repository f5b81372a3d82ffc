package app.util3

/**
 * Server date and Last-Modified time of a fetched feed, in epoch milliseconds (0 when absent).
 */
class FetchResult {
    var date: Long = 0L
    var lastModified: Long = 0L
}
