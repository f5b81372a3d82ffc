package app.search.group

/** One favourite route group as the route search lists it. */
data class RouteGroupItem(val groupId: Int, val groupName: String)
