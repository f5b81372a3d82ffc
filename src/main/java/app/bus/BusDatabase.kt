/*
 * Installs, queries and writes a bundled SQLite bus database of routes, paths and stops. Both open
 * methods first call installDatabaseIfNeeded, which puts a downloaded "bus_new.new" file in place
 * of the database or inflates the raw "bus" resource, so queries always see a file on disk. Read
 * methods build SQL and pass the cursor to readRoutes, readFavoriteRoutes, readStops or
 * readStopLocations; these go through queryRows and forEachRow, which walk every row and then
 * close the cursor. The providerFilter field is state shared by the object: setProviderFilters
 * sets it, and several route searches splice it into their WHERE clause. Installing, saving,
 * clearing and deleting are @Synchronized on the object.
 */
package app.bus

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import android.util.SparseArray
import app.model.FavoriteRoute
import app.model.Path2
import app.model.Route
import app.model.Stop
import app.model.TheLocation
import app.resources2.RawIds
import app.settings.AppEnvironment
import app.settings.Region2
import app.settings.SettingsHelper
import app.transit.TransferInfoProvider
import app.transit.TransitSystem
import app.util3.deleteIfExists
import app.collections.toItemList
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.InflaterInputStream
import okhttp3.ResponseBody

/**
 * 公車資料庫查詢與更新工具
 */
object BusDatabase {

    // 初始化時刪除的暫存檔
    private val TEMP_FILE_NAMES: Array<String> = arrayOf("bus.new", "bus.tmp")

    /**
     * Holds a SQL fragment appended to the WHERE clause of the type, keyword, prefix, suffix and
     * history route searches. It adds nothing until setProviderFilters runs, and because it lives
     * on the object, one call changes every later search.
     */
    private var providerFilter: String = ""

    /**
     * Returns the degree offset that spans about 500 metres around the given point, as measured by
     * computeDegreeScale.
     */
    fun getNearbyLatDelta(lon: Double, lat: Double): Double {
        return computeDegreeScale(lon, lat, 500.0)
    }

    fun getNearbyLonDelta(lon: Double, lat: Double): Double {
        return computeDegreeScale(lon, lat, 500.0)
    }

    /**
     * 計算經/緯度差, 大約為兩點距離為 length 公尺.
     * @param lon
     * 經度
     * @param lat
     * 緯度
     * @param length
     * 公尺
     * @return
     * 經/緯度差
     */
    private fun computeDegreeScale(lon: Double, lat: Double, length: Double): Double {
        // The 0.01 degree probe shifts latitude and longitude together, so the measured distance
        // is the diagonal, and the result scales that diagonal linearly to length. For example, if
        // distanceBetween reports 1400 m for the probe, 500 m maps to 500 * 0.01 / 1400, about
        // 0.0036 degrees.
        val delta: Double = 0.01
        // distanceBetween writes the distance at index 0 and bearings at the following indices, so
        // the array has room for three values.
        val results = FloatArray(3)
        android.location.Location.distanceBetween(lat, lon, lat + delta, lon + delta, results)
        val distance = results[0]
        // A zero distance would make the division blow up, so in that case the probe offset itself
        // is returned.
        return if (distance > 0.0f) {
            length * delta / distance
        } else {
            delta
        }
    }

    /**
     * Looks up the row with getRouteByKey and attaches the route's paths in path_id order.
     */
    fun getRouteDetail(db: SQLiteDatabase, routeKey: Int): Route {
        val route = getRouteByKey(db, routeKey)
        // An unknown key yields Route.createPlaceholder rather than null, so callers always get a route
        // object.
        return if (route != null) {
            route.copy(pathList = getRoutePaths(db, routeKey).toItemList())
        } else {
            Route.createPlaceholder(routeKey)
        }
    }

    @SuppressLint("Recycle")
    fun getAllRoutes(db: SQLiteDatabase): SparseArray<Route> {
        // Builds a lightweight map keyed by route_key that holds only provider, hash and name;
        // route id, description, category and sequence are left at zero or empty. If two rows
        // share a route_key, put keeps the later one.
        val res = SparseArray<Route>()
        val cs = db.rawQuery("select provider,hash_md5,route_key,route_name from routes", null)
        forEachRow(cs, true) { cursor ->
            val route = Route(
                provider = cursor.getString(0),
                hashMd5 = cursor.getString(1),
                routeKey = cursor.getInt(2),
                routeId = 0,
                routeName = cursor.getString(3),
                description = "",
                category = "",
                sequence = 0,
            )

            res.put(route.routeKey, route)
        }
        return res
    }

    /**
     * 先查一般路線, 找不到再查機場路線
     */
    fun findRoute(db: SQLiteDatabase, routeKey: Int): Route? {
        val route = getRouteByKey(db, routeKey)
        // Airport routes come from readRouteSummary, so they carry no hash, category or sequence,
        // and no paths are attached here.
        return route ?: findAirportRoute(db, routeKey)
    }

    fun getRouteByKey(db: SQLiteDatabase, routeKey: Int): Route? {
        // route_key is bound as a string argument. Only the first matching row is used, and the
        // method returns null when no row matches.
        val query = "select * from routes where route_key=?"
        val cursor = db.rawQuery(query, arrayOf(routeKey.toString()))
        val res = readRoutes(cursor)
        if (res.isNotEmpty()) {
            return res[0].copy(pathList = getRoutePaths(db, routeKey).toItemList())
        }
        return null
    }

    fun searchRoutesByType(db: SQLiteDatabase, type: String, favoriteRouteKeys: List<Int>): List<FavoriteRoute> {
        // The CASE sets favorite to 1 for keys in the literal list built by toSqlIdList. An empty
        // favorites list becomes "in ()", which SQLite accepts and which matches nothing.
        // providerFilter begins with a space, so it can follow the placeholder directly.
        val query = "select *, (case when route_key in ${toSqlIdList(favoriteRouteKeys)} then 1 else 0 end) as favorite from routes " +
                "where category=?${providerFilter} " +
                "order by category,sequence,route_name,description"
        val cursor = db.rawQuery(query, arrayOf(type))
        return readFavoriteRoutes(cursor)
    }

    fun searchRoutesByKeyword(db: SQLiteDatabase, keyword: String, favoriteRoutes: List<Int>): List<FavoriteRoute> {
        val query = "select *, (case when route_key in ${toSqlIdList(favoriteRoutes)} then 1 else 0 end) as favorite from routes " +
                "where route_name like ? $providerFilter " +
                " order by category,sequence,route_name,description"
        // Wrapping the keyword in % wildcards matches it anywhere in route_name.
        val cursor = db.rawQuery(query, arrayOf("%$keyword%"))
        return readFavoriteRoutes(cursor)
    }

    /**
     * 查詢指定站名之附近路線資料
     * @param location
     * 指定站名與位置
     * @param delta
     * 經緯度範圍
     * @return
     * 路線資料
     */
    fun getRoutesNearLocation(db: SQLiteDatabase, location: TheLocation, delta: Double): List<Route> {
        // Selects routes with at least one stop of exactly this name inside a square box of plus
        // or minus delta degrees on both axes. For example, lon 121.5 with delta 0.004 tests lon
        // between 121.496 and 121.504.
        val query = "select * from routes where route_key in (select distinct route_key from stops where stop_name=? and (lon between ? and ?) and (lat between ? and ?)) order by category,sequence,route_name"
        val args = arrayOf(location.name,
            (location.lon - delta).toString(), (location.lon + delta).toString(),
            (location.lat - delta).toString(), (location.lat + delta).toString())
        val cursor = db.rawQuery(query, args)
        return readRoutes(cursor)
    }

    fun findRoutesByName(db: SQLiteDatabase, routeName: String): List<Route> {
        // hasColumn checks for official_route_name; database files without that column fall back
        // to matching route_name exactly.
        return if (hasColumn(db, "routes", "official_route_name")) {
            findRoutesByOfficialName(db, routeName)
        } else {
            findRoutesByExactName(db, routeName)
        }
    }

    fun findRoutesByOfficialName(db: SQLiteDatabase, routeName: String): List<Route> {
        val query = "select * from routes where official_route_name=? order by category,sequence,route_name,description"
        val cursor = db.rawQuery(query, arrayOf(routeName))
        return readRoutes(cursor)
    }

    fun searchRoutesByPrefix(db: SQLiteDatabase, prefix: String, favoriteRouteKeys: List<Int>): List<FavoriteRoute> {
        val query = ("select *, (case when route_key in ${toSqlIdList(favoriteRouteKeys)} then 1 else 0 end) as favorite from routes " +
                "where (route_name like ? or sequence like ?)${providerFilter} " +
                "order by category,sequence,route_name,description")
        // The same prefix pattern is tested against both route_name and sequence, so a row matches
        // if either starts with the prefix.
        val cursor = db.rawQuery(query, arrayOf("$prefix%", "$prefix%"))
        return readFavoriteRoutes(cursor)
    }

    fun getFavoriteAndHistoryRoutes(
        db: SQLiteDatabase,
        favorite: List<Int>,
        histories: List<Int>,
    ): List<FavoriteRoute> {
        // Only routes whose keys are in histories are returned, and they are flagged from the
        // favorite list. Rows come back in category and name order, not history order, and an
        // empty histories list yields no rows.
        val cursor = db.rawQuery(
            "select *, (case when route_key in ${toSqlIdList(favorite)} then 1 else 0 end) as favorite from routes " +
                    "where route_key in  ${toSqlIdList(histories)} $providerFilter " +
                    " order by category,sequence,route_name,description"
            , null,
        )
        return readFavoriteRoutes(cursor)
    }

    fun findRoutesByExactName(db: SQLiteDatabase, routeName: String): List<Route> {
        val query = "select * from routes where route_name=? order by category,sequence,route_name,description"
        val cursor = db.rawQuery(query, arrayOf(routeName))
        return readRoutes(cursor)
    }

    fun searchRoutesBySuffix(
        db: SQLiteDatabase,
        suffix: String,
        favoriteRouteKeys: List<Int>,
    ): List<FavoriteRoute> {
        val query = "select *, (case when route_key in ${toSqlIdList(favoriteRouteKeys)} then 1 else 0 end) as favorite from routes " +
                "where route_name like ?$providerFilter " +
                "order by category,sequence,route_name,description"
        // A leading wildcard only, so only names that end with the suffix match.
        val cursor = db.rawQuery(query, arrayOf("%$suffix"))
        return readFavoriteRoutes(cursor)
    }

    @SuppressLint("Recycle")
    fun getProviders(db: SQLiteDatabase): MutableMap<String, String> {
        val res = mutableMapOf<String, String>()
        // Each distinct provider maps to itself, so the key set and the value set are the same.
        val cx = db.rawQuery("select distinct provider from routes", null)
        forEachRow(cx, true) { cursor ->
            val value = cursor.getString(0)

            res[value] = value
        }
        return res
    }

    fun getStop(db: SQLiteDatabase, routeKey: Int, stopId: Int): Stop? {
        // Without a stops table the lookup returns null. The inner joins mean a stop whose route
        // or path row is missing is not returned. Both keys are integers written straight into the
        // SQL.
        if (hasStopsTable(db)) {
            val query = "select r.provider,r.route_name,p.path_name,s.* from stops s " +
                    "join routes r on s.route_key=r.route_key " +
                    "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                    "where s.route_key=$routeKey and s.stop_id=$stopId " +
                    " order by s.sequence"
            val cursor = db.rawQuery(query, null)
            val readStops = readStops(cursor)
            return readStops.firstOrNull()
        }
        return null
    }

    /**
     * 查詢指定站名之附近站牌資料
     */
    fun findStopsNearLocation(db: SQLiteDatabase, location: TheLocation, delta: Double): List<Stop> {
        // Uses the same stop-name and box test as getRoutesNearLocation, but returns the stops
        // themselves, ordered by route, then path, then position on the path.
        val cursor = db.rawQuery(
            "select r.provider,r.route_name,p.path_name,s.* from stops s " +
                    "join routes r on s.route_key=r.route_key " +
                    "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                    "where stop_name=? and (lon between ? and ?) and (lat between ? and ?) " +
                    "order by r.category,r.sequence,r.route_name,s.path_id,s.sequence",
            arrayOf(
                location.name,
                (location.lon - delta).toString(),
                (location.lon + delta).toString(),
                (location.lat - delta).toString(),
                (location.lat + delta).toString(),
            ),
        )
        return readStops(cursor)
    }

    fun getStopsOnPath(db: SQLiteDatabase, routeKey: Int, pathId: Int): List<Stop> {
        // The stops of one direction of a route, in travel order by s.sequence; the joins add
        // provider, route name and path name.
        val cursor = db.rawQuery(
            "select r.provider,r.route_name,p.path_name,s.* from stops s " +
                    "join routes r on s.route_key=r.route_key " +
                    "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                    " where s.route_key=$routeKey and s.path_id=$pathId order by s.sequence", null)
        return readStops(cursor)
    }

    /**
     * 執行資料庫更新
     */
    fun downloadDatabase(context: Context, body: ResponseBody?) {
        // A null body leaves the files untouched.
        if (body == null) return

        body.byteStream().use { inputStream ->
            val zis = InflaterInputStream(inputStream)
            val fos: OutputStream = context.openFileOutput("bus_new.tmp", Context.MODE_PRIVATE)
            fos.use { copyStream(zis, fos) }
            val newTemp = context.getFileStreamPath("bus_new.tmp")
            // The data is written under a .tmp name and renamed only after the copy finishes, so
            // "bus_new.new" never names a partly written file. installDatabaseIfNeeded moves it
            // into place on its next call.
            newTemp.renameTo(context.getFileStreamPath("bus_new.new"))
        }
        body.close()
    }

    private fun copyStream(inputStream: InputStream, fos: OutputStream) {
        // Copies in 1 KB chunks until read returns a non-positive count, then closes both streams
        // itself.
        val buf = ByteArray(1024)
        var len: Int
        while (inputStream.read(buf).also { len = it } > 0) {
            fos.write(buf, 0, len)
        }
        inputStream.close()
        fos.close()
    }

    private fun getDatabasePath(context: Context): String {
        // The database lives as "bus.sqlite" in the app's standard database directory.
        return context.getDatabasePath("bus.sqlite").absolutePath
    }

    fun openBusDatabaseForUse(context: Context): SQLiteDatabase {
        installDatabaseIfNeeded(context)
        // Only NO_LOCALIZED_COLLATORS is passed, so the file opens read-write without localized
        // collator support.
        return SQLiteDatabase.openDatabase(getDatabasePath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    fun openBusDatabase(context: Context): SQLiteDatabase {
        installDatabaseIfNeeded(context)
        return SQLiteDatabase.openDatabase(getDatabasePath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    @Synchronized
    fun installDatabaseIfNeeded(context: Context) {
        // Steps run in a fixed order: remove leftover temp files, promote a finished download,
        // then decide whether the bundled copy must be inflated. @Synchronized keeps two callers
        // from copying over the same file at once.
        val dbFile = File(getDatabasePath(context))
        for (tempFileName in TEMP_FILE_NAMES) {
            val tempFile = context.getFileStreamPath(tempFileName)
            deleteIfExists(tempFile)
        }
        val newTemp = context.getFileStreamPath("bus_new.new")
        if (newTemp.exists()) {
            // After a successful rename the source name no longer exists, so the delete below only
            // removes a file that did not move.
            try {
                newTemp.renameTo(dbFile)
            } catch (ex: Exception) {
            }
            deleteIfExists(newTemp)
        }
        val sp = SettingsHelper(context)
        // The version of the bundled database comes from an integer resource; the installed
        // version comes from settings.
        val lastUpdateVersion = context.resources.getInteger(RawIds.busDatabase)
        val currentDbVer = sp.lastUpdateVersion2
        val currentDbLang = sp.locale2
        // Copies when the file is missing, or when the bundled version is newer and the stored
        // locale is Chinese. For example, bundled 12 against stored 10 copies under Chinese; under
        // another locale an existing file is kept.
        if (!dbFile.exists() || (lastUpdateVersion > currentDbVer && currentDbLang == SettingsHelper.AppLocale.Chinese)) {

            val dbFolder: File = dbFile.parentFile
            if (!dbFolder.exists()) dbFolder.mkdirs()
            try {
                // The raw resource is found by the name "bus" at runtime.
                val resourceId = context.resources.getIdentifier("bus", "raw", context.packageName)
                val inputStream = context.resources.openRawResource(resourceId)
                val zis = InflaterInputStream(inputStream)
                zis.use {
                    // append is false, so any existing database file is truncated and overwritten.
                    val fos: OutputStream = FileOutputStream(dbFile, false)
                    fos.use { copyStream(zis, fos) }
                }
                // The versions are recorded only after the copy completes without throwing.
                sp.lastUpdateVersion = lastUpdateVersion
                sp.currentDbLang = SettingsHelper.AppLocale.Chinese

                val message = "複製內建資料庫: %d -> %d".format(Locale.getDefault(),
                                                          currentDbVer, lastUpdateVersion)
                notifyUser(context, message)
            } catch (ex: IOException) {
                // Removing the partial file means the next call sees the file missing and copies
                // again.
                deleteIfExists(dbFile)
            } catch (ex: Exception) {
                Log.e("DataHelper", "init() exception: $ex")
            }
        }
    }

    private fun notifyUser(context: Context, message: String) {
        // Any notification failure is swallowed so it cannot abort installation.
        try {
            Notifier(context).send("", message)
        } catch (ex: Exception) {
        }
    }

    @Synchronized
    fun saveRoutes(db: SQLiteDatabase, routeList: List<Route>) {
        // Inserts each route, then its paths, and in the Taiwan region each path's stops. pathList
        // and every stopList must be non-null, or the !! throws partway through. The method opens
        // no transaction of its own.
        val insertRoutes = db.compileStatement(
            "insert into routes(provider,hash_md5,route_key,route_id,route_name,description,category,sequence,rtrip) values(?,?,?,?,?,?,?,?,?)"
        )
        val insertPaths = db.compileStatement("insert into paths(route_key,path_id,path_name) values(?,?,?)")
        // 只有台灣路線才會更新站牌資料.
        var insertStops: SQLiteStatement? = null
        if (AppEnvironment.region == Region2.Taiwan) {
            insertStops = db.compileStatement("insert into stops(route_key,path_id,stop_id,stop_name,sequence,lon,lat) values(?,?,?,?,?,?,?)")
        }
        try {
        for (route in routeList) {
            insertRoutes.bindString(1, route.provider)
            insertRoutes.bindString(2, route.hashMd5)
            insertRoutes.bindLong(3, route.routeKey.toLong())
            insertRoutes.bindLong(4, route.routeId.toLong())
            insertRoutes.bindString(5, route.routeName)
            insertRoutes.bindString(6, route.description)
            insertRoutes.bindString(7, route.category)
            insertRoutes.bindLong(8, route.sequence.toLong())
            // rtrip is always written as 0.
            insertRoutes.bindLong(9, 0)
            insertRoutes.executeInsert()
            for (path in route.pathList!!) {
                insertPaths.bindLong(1, path.routeKey.toLong())
                insertPaths.bindLong(2, path.pathId.toLong())
                insertPaths.bindString(3, path.pathName)
                insertPaths.executeInsert()
                if (insertStops != null) {
                    for (stop in path.stopList!!) {
                        insertStops.bindLong(1, stop.routeKey.toLong())
                        insertStops.bindLong(2, stop.pathId.toLong())
                        insertStops.bindLong(3, stop.stopId.toLong())
                        insertStops.bindString(4, stop.stopName)
                        insertStops.bindLong(5, stop.sequence.toLong())
                        insertStops.bindDouble(6, stop.lon)
                        insertStops.bindDouble(7, stop.lat)
                        insertStops.executeInsert()
                    }
                }
            }
        }
        } finally {
            // The finally block closes the compiled statements even when an insert throws.
            insertRoutes.close()
            insertPaths.close()
            insertStops?.close()
        }
    }

    /**
     * 清除資料庫
     */
    @Synchronized
    fun clearDatabase(context: Context) {
        // Deletes both the database file and any pending download. Resetting lastUpdateVersion to
        // 0 together with the missing file makes the next installDatabaseIfNeeded inflate the
        // bundled copy.
        val dbFile = File(getDatabasePath(context))
        deleteIfExists(dbFile)
        val newTemp = context.getFileStreamPath("bus_new.new")
        deleteIfExists(newTemp)
        val settings = SettingsHelper(context)
        settings.clearNextUpdateDate()
        settings.lastUpdateVersion = 0
    }

    @Synchronized
    fun deleteRoutes(db: SQLiteDatabase, routeKeyList: List<Int>) {
        // 加入 -1 做為第一個項目, 方便處理逗號的問題
        val ids = StringBuilder("-1")
        for (routeKey in routeKeyList) {
            ids.append(",")
            ids.append(routeKey)
        }
        // Rows go from stops and paths first, then from routes. With an empty list the clause is
        // "in (-1)", so only rows keyed -1 are affected.
        db.execSQL("delete from stops where route_key in ($ids)")
        db.execSQL("delete from paths where route_key in ($ids)")
        db.execSQL("delete from routes where route_key in ($ids)")
    }

    fun getStationProviders(db: SQLiteDatabase): SparseArray<TransferInfoProvider> {
        // Rows whose provider_id maps to TransitSystem.UNKNOWN are skipped. Any exception, such as
        // a missing table, is printed, and whatever was collected so far is returned.
        val result = SparseArray<TransferInfoProvider>()
        try {
            val cursor = db.rawQuery("select * from station_providers", null)
            val provider_id = cursor.getColumnIndex("provider_id")
            val provider_type = cursor.getColumnIndex("provider_type")
            val provider_name_zh = cursor.getColumnIndex("provider_name_zh")
            val provider_name_en = cursor.getColumnIndex("provider_name_en")
            val logo = cursor.getColumnIndex("logo")
            forEachRow(cursor, true) { cursor ->
                if (TransitSystem.fromId(cursor.getInt(provider_id)) != TransitSystem.UNKNOWN) {
                    val item = TransferInfoProvider(
                        id = cursor.getInt(provider_id),
                        type = cursor.getInt(provider_type),
                        nameZh = cursor.getString(provider_name_zh),
                        nameEn = cursor.getString(provider_name_en),
                        logoUrl = cursor.getString(logo))
                    result.put(item.id, item)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * 取得項目
     */
    fun getRoutePaths(db: SQLiteDatabase, routeKey: Int): List<Path2> {
        // The key is formatted with %d, so no argument binding is needed.
        val query = String.format(Locale.getDefault(), "select * from paths where route_key=%d order by path_id", routeKey)

        val cs = db.rawQuery(query, null)
        val route_key = cs.getColumnIndex("route_key")
        val path_id   = cs.getColumnIndex("path_id")
        val path_name = cs.getColumnIndex("path_name")
        return queryRows(cs, true) { cursor ->
            createPath(cs, route_key, path_id, path_name, cursor)
        }
    }

    /**
     * Column indices are resolved once by getRoutePaths and reused for each row; the values are
     * read from the first cursor parameter.
     */
    private fun createPath(
        cursor: Cursor,
        route_key: Int,
        path_id: Int,
        path_name: Int,
        cursor1: Cursor,
    ): Path2 {
        return Path2(
            routeKey = cursor.getInt(route_key),
            pathId = cursor.getInt(path_id),
            pathName = cursor.getString(path_name),
        )
    }

    private fun readRoutes(cursor: Cursor): List<Route> {
        // readRoute runs on each row, so column indices are looked up again for every row.
        return queryRows(cursor, true) { cursor2 -> readRoute(cursor) }
    }

    private fun readRoute(cursor: Cursor): Route {
        // Columns are found by name, so "select *" queries that add extra columns such as favorite
        // still map correctly. rtrip is not read.
        val provider_index = cursor.getColumnIndex("provider")
        val hash_md5_index = cursor.getColumnIndex("hash_md5")
        val route_key_index = cursor.getColumnIndex("route_key")
        val route_id_index = cursor.getColumnIndex("route_id")
        val route_name_index = cursor.getColumnIndex("route_name")
        val description_index = cursor.getColumnIndex("description")
        val category_index = cursor.getColumnIndex("category")
        val sequence_index = cursor.getColumnIndex("sequence")

        return Route(
            provider = cursor.getString(provider_index),
            hashMd5 = cursor.getString(hash_md5_index),
            routeKey = cursor.getInt(route_key_index),
            routeId = cursor.getInt(route_id_index),
            routeName = cursor.getString(route_name_index),
            description = cursor.getString(description_index),
            category = cursor.getString(category_index),
            sequence = cursor.getInt(sequence_index),
        )
    }

    /**
     * Serves queries that alias only provider, route_key, route_name and description; the other
     * fields get zero or empty values.
     */
    private fun readRouteSummary(cursor: Cursor): Route {
        val provider_index = cursor.getColumnIndex("provider")
        val route_key_index = cursor.getColumnIndex("route_key")
        val route_name_index = cursor.getColumnIndex("route_name")
        val description_index = cursor.getColumnIndex("description")

        return Route(
            provider = cursor.getString(provider_index),
            hashMd5 = "",
            routeKey = cursor.getInt(route_key_index),
            routeId = 0,
            routeName = cursor.getString(route_name_index),
            description = cursor.getString(description_index),
            category = "",
            sequence = 0,
        )
    }

    private fun readFavoriteRoutes(cursor: Cursor): List<FavoriteRoute> {
        // A route is marked favorite only when the computed column equals exactly 1.
        val favorite_index = cursor.getColumnIndex("favorite")

        return queryRows(cursor, true) { cs ->
            val route = readRoute(cursor)
            val favorite = cursor.getInt(favorite_index) == 1

            FavoriteRoute(route, favorite)
        }
    }

    private fun readStops(cursor: Cursor): List<Stop> {
        // Expects the joined selects, where provider, route_name and path_name come before s.*.
        // sequence resolves to the stop's own column because no other selected table adds one.
        val provider_index = cursor.getColumnIndex("provider")
        val route_key_index = cursor.getColumnIndex("route_key")
        val route_name_index = cursor.getColumnIndex("route_name")
        val path_id_index = cursor.getColumnIndex("path_id")
        val path_name_index = cursor.getColumnIndex("path_name")
        val stop_id_index = cursor.getColumnIndex("stop_id")
        val stop_name_index = cursor.getColumnIndex("stop_name")
        val sequence_index = cursor.getColumnIndex("sequence")
        val lon_index = cursor.getColumnIndex("lon")
        val lat_index = cursor.getColumnIndex("lat")

        return queryRows(cursor, true) { cursor ->
            Stop(
                provider = cursor.getString(provider_index),
                routeKey = cursor.getInt(route_key_index),
                routeName = cursor.getString(route_name_index),
                pathId = cursor.getInt(path_id_index),
                pathName = cursor.getString(path_name_index),
                stopId = cursor.getInt(stop_id_index),
                stopName = cursor.getString(stop_name_index),
                sequence = cursor.getInt(sequence_index),
                lon = cursor.getDouble(lon_index),
                lat = cursor.getDouble(lat_index),
            )
        }
    }

    @SuppressLint("Recycle")
    private fun readStopLocations(cursor: Cursor): List<TheLocation> {
        // Each row becomes a TheLocation with empty routes and stops lists; only the name and
        // coordinates are filled.
        val name_index = cursor.getColumnIndex("stop_name")
        val lat_index = cursor.getColumnIndex("lat")
        val lon_index = cursor.getColumnIndex("lon")

        val res = queryRows(cursor, true) { cursor ->
            TheLocation(
                name = cursor.getString(name_index),
                lat = cursor.getDouble(lat_index),
                lon = cursor.getDouble(lon_index),
                routes = emptyList(),
                stops = emptyList(),
            )
        }
        return res
    }

    private fun findAirportRoute(db: SQLiteDatabase, routeKey: Int): Route? {
        // If the airport_route table is absent, the method returns null without querying.
        if (!hasTable(db, "airport_route")) {
            return null
        }
        val query = "select ar.provider as provider, ar.route_key as route_key, ar.route_name as route_name, " +
                "ar.description as description from airport_route as ar where ar.route_key = ? " +
                "order by ar.route_key"
        val args = arrayOf(routeKey.toString())
        val cursor = db.rawQuery(query, args)
        val resultList = queryRows(cursor, true) { readRouteSummary(cursor) }
        return resultList.firstOrNull()
    }

    /**
     * Returns the position of the matching code in the table's row order; no ORDER BY is given.
     * For codes A, B, C and airportCode B the result is 1. If the table is missing or nothing
     * matches, defaultIndex is returned.
     */
    fun getAirportIndex(db: SQLiteDatabase, airportCode: String, defaultIndex: Int): Int {
        if (!hasTable(db, "airport_information")) {
            return defaultIndex
        }
        db.rawQuery("SELECT airport_code FROM airport_information", null).use { cursor ->
            if (cursor == null) {
                return defaultIndex
            }

            val airport_code = cursor.getColumnIndex("airport_code")
            if (cursor.moveToFirst()) {
                var i = 0
                do {
                    if (airportCode == cursor.getString(airport_code)) {
                        cursor.close()
                        return i
                    }
                    i++
                } while (cursor.moveToNext())
            }
        }
        return defaultIndex
    }

    private fun hasStopsTable(db: SQLiteDatabase): Boolean {
        return hasTable(db, "stops")
    }

    private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
        // A table exists exactly when sqlite_master lists a row of type 'table' with that name.
        val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'", null)
        val res = cursor.count != 0
        cursor.close()
        return res
    }

    private fun hasColumn(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
        // Column names are read from a query of at most one row. Any exception, such as a missing
        // table, counts as the column being absent.
        val index = try {
            val cursor = db.rawQuery("select * from $tableName LIMIT 0,1", null)
            val columnIndex = cursor.getColumnIndex(columnName)
            cursor.close()
            columnIndex
        } catch (ex: Exception) {
            -1
        }
        return index >= 0
    }

    /**
     * 查詢路線與站牌資訊
     */
    @SuppressLint("Recycle")
    fun searchStops(db: SQLiteDatabase, keyword: String): List<Stop> {
        val query = "select route_key, path_id, stop_id, stop_name, sequence, lon, lat from stops " +
                "where stop_name like ?"
        // If the stops table or its stop_name column is missing, the method returns an empty list
        // instead of failing.
        if (!hasColumn(db, "stops", "stop_name")) {
            return listOf()
        }
        // In LIKE, doubled percent signs act the same as single wildcards, so this matches stop
        // names that contain the keyword.
        val cursor = db.rawQuery(query, arrayOf("%%$keyword%%"))
        val route_key = cursor.getColumnIndex("route_key")
        val path_id = cursor.getColumnIndex("path_id")
        val stop_id = cursor.getColumnIndex("stop_id")
        val stop_name = cursor.getColumnIndex("stop_name")
        val sequence = cursor.getColumnIndex("sequence")
        val lon = cursor.getColumnIndex("lon")
        val lat = cursor.getColumnIndex("lat")
        // No join is made, so provider, route name and path name stay empty.
        val res = queryRows(cursor, true) { cursor ->
            Stop(
                provider = "",
                routeKey = cursor.getInt(route_key),
                routeName = "",
                pathId = cursor.getInt(path_id),
                pathName = "",
                stopId = cursor.getInt(stop_id),
                stopName = cursor.getString(stop_name),
                sequence = cursor.getInt(sequence),
                lon = cursor.getDouble(lon),
                lat = cursor.getDouble(lat),
            )
        }
        return res
    }

    fun getStopsInBounds(
        db: SQLiteDatabase,
        lonMin: Double,
        latMin: Double,
        lonMax: Double,
        latMax: Double,
    ): List<TheLocation> {
        // Pairs of stop name and coordinates are made distinct. Each minimum must not exceed its
        // maximum, because BETWEEN with reversed bounds matches nothing.
        val query = ("select distinct stop_name,lat,lon from stops\n" +
                "where (lon between ? and ?) and (lat between ? and ?)")
        val args = arrayOf(lonMin.toString(), lonMax.toString(),
                           latMin.toString(), latMax.toString())
        val cursor = db.rawQuery(query, args)
        return readStopLocations(cursor)
    }

    /**
     * 取得該地區轉乘站牌資訊
     */
    fun getStopClusters(
        db: SQLiteDatabase,
        lon: Double,
        lat: Double,
        delta: Double,
    ): List<TheLocation> {
        // Grouping by name and averaging the coordinates folds same-named stops into one point.
        // For example, two stops named X at lon 121.50 and 121.52 become one point at 121.51.
        val query = ("select stop_name,avg(lon) as lon, avg(lat) as lat\n" +
                "from stops where (lon between ? and ?) and (lat between ? and ?)\n" +
                "group by stop_name")
        val args = arrayOf((lon - delta).toString(), (lon + delta).toString(),
                          (lat - delta).toString(), (lat + delta).toString())
        val cursor = db.rawQuery(query, args)
        return readStopLocations(cursor)
    }

    private fun toSqlIdList(list: List<Int>): String {
        // For example, [3, 7] becomes "(3,7)" and an empty list becomes "()".
        return String.format("(%s)", list.joinToString(","))
    }

    /**
     * 設定要排除的業者 (SQL 清單內容)
     */
    fun setProviderFilters(filters: String) {
        // The string goes inside the parentheses unchanged, so it must already be a valid SQL
        // value list such as 'x','y'. It replaces any earlier filter and stays in force for all
        // later searches.
        providerFilter = " and provider not in ($filters)"
    }

    /**
     * 依機場名稱分組的機場路線
     */
    fun getGroupedAirportRoutes(db: SQLiteDatabase): List<Pair<String, MutableList<Route>>> {
        if (!hasTable(db, "airport_route")) {
            return emptyList()
        }

        // Rows are ordered by airport_id so that routes of one airport arrive next to each other.
        val query = ("select ar.provider as provider, ai.airport_name as airport_name, "
                + "ar.route_key as route_key, ar.route_name as route_name, "
                + "ar.description as description from airport_information as ai , "
                + "airport_route as ar where ai.airport_code = ar.airport_code order by ai.airport_id")

        val cursor = db.rawQuery(query, null)
        if (cursor == null) {
            return emptyList()
        }

        val resultList = mutableListOf<Pair<String, MutableList<Route>>>()
        var currentName: String = ""
        val airport_name = cursor.getColumnIndex("airport_name")
        val aRouteList = mutableListOf<Route>()
        forEachRow(cursor, true) { cursor ->
            val airportName = cursor.getString(airport_name)
            val route = readRouteSummary(cursor)

            // A new group starts whenever the name differs from the previous row's. An airport
            // name that appears again after a different one therefore opens a second group.
            if (currentName != airportName) {
                resultList += Pair<String, MutableList<Route>>(
                    first = airportName,
                    second = mutableListOf<Route>(),
                )
                currentName = airportName
            }
            aRouteList += route
            resultList.last().second.add(route)
        }
        return resultList
    }

    private fun <T> queryRows(
        cursor: Cursor,
        closeCursor: Boolean,
        transform: (Cursor) -> T,
    ): List<T> {
        // Gathers one transformed value per row and returns a read-only copy of the list.
        val list = mutableListOf<T>()
        forEachRow(cursor, closeCursor) { cursor2 ->
            addRow(list, transform, cursor, cursor2)
        }
        return list.toList()
    }

    private fun <T> addRow(
        list: MutableList<T>,
        transform: (Cursor) -> T,
        cursor: Cursor,
        cursor2: Cursor,
    ) {
        // The transform reads from the first cursor argument; queryRows passes the same cursor for
        // both.
        list.add(transform(cursor))
    }

    private fun forEachRow(cursor: Cursor, closeCursor: Boolean, block: (Cursor) -> Unit) {
        // On an empty cursor moveToFirst fails and block never runs, but the cursor is still
        // closed when closeCursor is set.
        if (cursor.moveToFirst()) {
            do {
                block(cursor)
            } while (cursor.moveToNext())
        }
        if (closeCursor) {
            cursor.close()
        }
    }
}
