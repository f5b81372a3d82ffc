/*
 * Favorites live in two in-memory lists, filled once by a SAX parse of the file through
 * BackupHandler and written back whole by save(). The add, remove and replace methods change only
 * the lists, so nothing reaches the file until save() runs. load() acts at most once per instance,
 * so refresh() after the first load does nothing.
 */
package favorites

import android.content.Context
import app.favorites.stop.StopInfo
import app.model.Route
import app.model.Stop
import app.transit.favorites.FavoriteGroup
import app.transit.favorites.RouteGroup2
import app.util3.urlEncode
import backup.BackupHandler
import java.io.File
import javax.xml.parsers.SAXParserFactory

/**
 * The locally stored favorite stop groups and route groups, kept in one file in the backup
 * layout (version 2) that [BackupHandler] reads.
 */
class DatabaseContents(private val context: Context, private val file: File) {
    val favoriteGroups: MutableList<FavoriteGroup> = mutableListOf()
    val routeGroups: MutableList<RouteGroup2> = mutableListOf()
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        // Set before the file is read, so a missing file or a parse that throws still counts as
        // loaded and is not tried again.
        loaded = true
        if (!file.exists()) return
        val handler = BackupHandler(context)
        file.inputStream().use { SAXParserFactory.newInstance().newSAXParser().parse(it, handler) }
        // The lists are replaced only after the parse finishes, so a parse that throws leaves them
        // unchanged.
        favoriteGroups.clear()
        favoriteGroups.addAll(handler.groups)
        routeGroups.clear()
        routeGroups.addAll(handler.routeGroups)
    }

    fun refresh() = load(context)

    fun ensureGroup(name: String) {
        load(context)
        // A group is added only when there are none, with id 0, so existing groups are kept.
        if (favoriteGroups.isEmpty()) {
            favoriteGroups.add(FavoriteGroup(0, name))
        }
    }

    fun createGroup(name: String): FavoriteGroup {
        // The next id is one past the largest: ids 0 and 3 give 4, and an empty list gives 0.
        // Unlike ensureGroup, this does not call load first.
        val group = FavoriteGroup((favoriteGroups.maxOfOrNull { it.id } ?: -1) + 1, name)
        favoriteGroups.add(group)
        return group
    }

    fun addStop(group: FavoriteGroup, stop: Stop) {
        group.addFavorite(StopInfo.create(stop, true))
    }

    fun addFavorites(group: FavoriteGroup, stops: List<Stop>) {
        stops.forEach { addStop(group, it) }
    }

    fun removeGroup(id: Int) {
        // Removes only the first group with that id; an unknown id changes nothing.
        favoriteGroups.indexOfFirst { it.id == id }.takeIf { it != -1 }?.let { favoriteGroups.removeAt(it) }
    }

    fun replaceGroups(groups: List<FavoriteGroup>) {
        // Copied first, so passing favoriteGroups itself is not emptied by clear() before it is
        // read back.
        val copy = groups.toList()
        favoriteGroups.clear()
        favoriteGroups.addAll(copy)
    }

    fun findGroupByName(name: String): RouteGroup2 {
        load(context)
        // Returns the group with that name, or adds one with the next id in the same way as
        // createGroup.
        return routeGroups.firstOrNull { it.name == name }
            ?: RouteGroup2((routeGroups.maxOfOrNull { it.id } ?: -1) + 1, name).also { routeGroups.add(it) }
    }

    fun addRouteToGroup(route: Route, id: Int) {
        // An unknown id is ignored.
        routeGroups.firstOrNull { it.id == id }?.addRoute(route)
    }

    fun save() {
        val xml = StringBuilder("<root version=\"2\">")
        for (group in favoriteGroups) {
            // Names and text fields are URL-encoded; ids, keys and the valid flag are written as
            // they are.
            xml.append("<g id=\"${group.id}\" name=\"${urlEncode(group.name)}\">")
            for (info in group.getFavorites()) {
                val s = info.stop
                xml.append("<s provider=\"${urlEncode(s.provider)}\" routeKey=\"${s.routeKey}\"")
                    .append(" routeName=\"${urlEncode(s.routeName)}\" pathId=\"${s.pathId}\"")
                    .append(" pathName=\"${urlEncode(s.pathName)}\" stopId=\"${s.stopId}\"")
                    .append(" stopName=\"${urlEncode(s.stopName)}\" valid=\"${if (info.valid) 1 else 0}\"/>")
            }
            xml.append("</g>")
        }
        for (group in routeGroups) {
            xml.append("<rg id=\"${group.id}\" name=\"${urlEncode(group.name)}\">")
            for (r in group.getRoutes()) {
                // A route's provider is written under the attribute source.
                xml.append("<r source=\"${urlEncode(r.provider)}\" routeKey=\"${r.routeKey}\" routeId=\"${r.routeId}\"")
                    .append(" routeName=\"${urlEncode(r.routeName)}\" description=\"${urlEncode(r.description)}\"/>")
            }
            xml.append("</rg>")
        }
        xml.append("</root>")
        // Replaces the whole file each time.
        file.writeText(xml.toString())
    }
}
