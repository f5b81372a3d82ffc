package listmodels

/**
 * A row that shows how many results there are.
 */
interface Count {
    val count: Int
}

/**
 * A row with an image, a title and a description.
 */
interface ListItem {
    val title: String
    val description: String
    val imageUrl: String?
}
