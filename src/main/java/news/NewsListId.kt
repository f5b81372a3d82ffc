/*
 * Holds two string identifiers, with data-class equality and copying.
 */
package news

data class NewsListId(val breakingNewsListId: String, val topNewsListId: String)
