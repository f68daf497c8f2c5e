// A stand-in for an IPTV provider (Xtream player_api.php, M3U playlist, streams), for tests and tries on this machine,
// over http, or over https with stubs/standin.p12 (its certificate names provider.test). Every stream is one clip:
// 20 s of a 440 Hz tone as 8 kHz 16-bit mono PCM WAV, which ExoPlayer reads whatever the path's extension.
package fr.obsaren.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object ProviderStandIn {
    private val dir = File("stubs/data/provider")
    private val data by lazy { JSONObject(File(dir, "catalogue.json").readText()) }
    private const val IMAGE = "https://image.tmdb.org/t/p/w500"

    /** Stream, episode and channel ids answered with 403; starts with the data's "refused" ids. */
    val refused: MutableSet<String> by lazy { Collections.synchronizedSet(items<String>("refused").toMutableSet()) }
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val clip by lazy {
        val samples = 8_000 * 20
        ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            repeat(samples) { putShort((8_000 * sin(2 * PI * 440 * it / 8_000)).toInt().toShort()) }
        }.array()
    }

    fun start(port: Int = 0, https: Boolean = false): HttpServer = InetSocketAddress("127.0.0.1", port).let { address ->
        if (https) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(HttpsStandIn.tls()) }
        else HttpServer.create(address, 0)
    }.apply {
        createContext("/") { ex -> HttpsStandIn.serve(ex) { handle(ex) } }
        executor = Executors.newCachedThreadPool()
        start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8080).address.port
        val https = start(args.getOrNull(1)?.toInt() ?: (port + 1), https = true).address.port
        val account = items<JSONArray>("accounts")[0]
        println("IPTV stand-in: http://127.0.0.1:$port and https://provider.test:$https user ${account[0]} password ${account[1]}")
    }

    private fun handle(ex: HttpExchange): Pair<Int, Any?> {
        requests += "${ex.requestMethod} ${ex.requestURI}"
        val q = query(ex)
        val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val account = items<JSONArray>("accounts").firstOrNull {
            it[0] == (q["username"] ?: path.getOrNull(1)) && it[1] == (q["password"] ?: path.getOrNull(2))
        }
        val active = account?.get(2) == "Active"
        val id = path.lastOrNull().orEmpty().substringBefore('.')
        return when (path.firstOrNull()) {
            "player_api.php" -> 200 to if (account == null || !active && "action" in q) {
                JSONObject().put("user_info", JSONObject().put("auth", 0))
            } else api(q, account)
            "get.php" -> if (active) 200 to playlist(ex, account!!) else 401 to null
            "movie", "series", "live", "timeshift" -> when {
                !active -> 401 to null
                id in refused -> 403 to null
                !exists(path, id) -> 404 to null
                else -> 200 to clip
            }
            else -> 404 to null
        }
    }

    private fun api(q: Map<String, String>, account: JSONArray): Any {
        val action = q["action"] ?: return JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", account[2]))
        val kind = action.substringAfter('_').substringBefore('_')
        return when (action) {
            "get_vod_categories", "get_series_categories", "get_live_categories" -> JSONArray(items<JSONArray>(kind, data.getJSONObject("categories")).map {
                JSONObject().put("category_id", it[0]).put("category_name", it[1])
            })
            "get_vod_streams", "get_series", "get_live_streams" -> JSONArray(items<JSONObject>(kind).filter { q["category_id"] ?: it["category_id"] == it["category_id"] }.map {
                JSONObject(it.toString()).apply {
                    remove("epg"); remove("episodes")
                    remove("poster")?.let { put(if (kind == "series") "cover" else "stream_icon", IMAGE + it) }
                }
            })
            "get_vod_info" -> find("vod", q["vod_id"])?.let {
                JSONObject().put("info", info(it)).put("movie_data", JSONObject().put("container_extension", it["container_extension"]))
            } ?: JSONObject()
            "get_series_info" -> find("series", q["series_id"])?.let { row ->
                val seasons = row.getJSONObject("episodes")
                JSONObject().put("info", info(row)).put("episodes", JSONObject().apply {
                    seasons.keys().forEach { season ->
                        put(season, JSONArray(items<JSONArray>(season, seasons).mapIndexed { index, episode ->
                            JSONObject().put("id", episode[0]).put("episode_num", index + 1)
                                .put("title", "%s - S%02dE%02d - %s".format(row["name"], season.toInt(), index + 1, episode[1]))
                                .put("container_extension", row.optString("container_extension", "mp4"))
                        }))
                    }
                })
            } ?: JSONObject()
            "get_short_epg" -> epg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            "get_simple_data_table" -> epg(q["stream_id"], null)
            else -> JSONArray()
        }
    }

    private fun info(row: JSONObject) = JSONObject(row.toString()).apply { remove("episodes"); put("movie_image", IMAGE + remove("poster")) }

    private fun epg(id: String?, limit: Int?): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val listings = JSONArray()
        val channel = find("live", id) ?: return JSONObject().put("epg_listings", listings)
        val programmes = items<JSONArray>("epg", channel)
        val days = archiveDays(channel)
        // Listings are not guide data as on an Xtream panel but the channel's fixed epg list
        // repeated end to end. Each cycle starts on a multiple of the list's total length and runs
        // from the archive days back to a day ahead. For example, programmes of 30 and 90 minutes
        // give a 7200 s cycle, so the first listing starts at the last multiple of 7200 at or
        // before now minus the archive days.
        val cycle = programmes.sumOf { it.getLong(1) } * 60
        var start = (now - days * 86_400L) / cycle * cycle
        while (start < now + 86_400) for (p in programmes) {
            val stop = start + p.getLong(1) * 60
            if (limit == null || stop > now && listings.length() < limit) listings.put(JSONObject()
                .put("title", base64(p[0])).put("description", base64(p[2])).put("start", time(start)).put("end", time(stop))
                .put("start_timestamp", "$start").put("stop_timestamp", "$stop").put("has_archive", if (days > 0 && stop <= now) 1 else 0))
            start = stop
        }
        return JSONObject().put("epg_listings", listings)
    }

    /**
     * The query string is never read here, so type and output are ignored: each VOD and live row
     * is listed with its own container_extension, or ts if it has none, whereas an Xtream panel's
     * get.php takes the extension of live streams from its output parameter.
     */
    private fun playlist(ex: HttpExchange, account: JSONArray) = "#EXTM3U\n" + listOf("vod", "live").flatMap { kind -> items<JSONObject>(kind).map { kind to it } }.joinToString("") { (kind, row) ->
        val group = listOf("vod", "live").flatMap { items<JSONArray>(it, data.getJSONObject("categories")) }.first { it[0] == row["category_id"] }
        val segment = if (kind == "vod") "movie" else "live"
        "#EXTINF:-1 tvg-name=\"${row["name"]}\" tvg-logo=\"${row.optString("poster").let { if (it.isEmpty()) "" else IMAGE + it }}\" " +
            "group-title=\"${group[1]}\",${row["name"]}\n${if (ex is HttpsExchange) "https" else "http"}://${ex.requestHeaders.getFirst("Host")}/$segment/${account[0]}/${account[1]}/" +
            "${row["stream_id"]}.${row.optString("container_extension", "ts")}\n"
    }

    private fun exists(path: List<String>, id: String): Boolean = when (path[0]) {
        "movie", "live" -> path.size == 4 && find(if (path[0] == "live") "live" else "vod", id) != null
        "series" -> path.size == 4 && items<JSONObject>("series").any { row ->
            val seasons = row.getJSONObject("episodes")
            seasons.keys().asSequence().any { season -> items<JSONArray>(season, seasons).any { it[0] == id } }
        }
        else -> path.size == 6 && find("live", id)?.let { channel ->
            val now = System.currentTimeMillis() / 1000
            val start = runCatching {
                LocalDateTime.parse(path[4], DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).atZone(ZoneId.systemDefault()).toEpochSecond()
            }.getOrDefault(0L)
            (path[3].toIntOrNull() ?: 0) in 1..1440 && start in now - archiveDays(channel) * 86_400L..now && archiveDays(channel) > 0
        } == true
    }

    private fun archiveDays(channel: JSONObject) = if (channel.optInt("tv_archive") == 1) channel.optInt("tv_archive_duration") else 0

    private fun find(kind: String, id: String?) = items<JSONObject>(kind).firstOrNull { (it.opt("stream_id") ?: it["series_id"]) == id }

    @Suppress("UNCHECKED_CAST")
    private fun <T> items(key: String, from: JSONObject = data) = from.getJSONArray(key).let { a -> List(a.length()) { a[it] as T } }

    private fun base64(value: Any) = Base64.getEncoder().encodeToString(value.toString().toByteArray())

    private fun time(epoch: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))

    internal fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}
