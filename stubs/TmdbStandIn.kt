// A stand-in for TMDB (api /3/ and images /t/p/), for tests and tries on this machine; served by HttpsStandIn.
package fr.obsaren.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object TmdbStandIn {
    private val data by lazy { JSONObject(File("stubs/data/tmdb/titles.json").readText()) }

    fun register(server: HttpServer) {
        server.createContext("/3/") { ex -> HttpsStandIn.serve(ex) { api(ex) } }
        server.createContext("/t/p/") { ex -> HttpsStandIn.serve(ex) { image(ex.requestURI.path.substringAfterLast('/')) } }
    }

    private fun api(ex: HttpExchange): Pair<Int, Any?> {
        val q = ProviderStandIn.query(ex)
        // Any non-blank bearer token or api_key passes here, unlike TMDB, which answers 401 with
        // status_code 7 for an unknown key.
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").isNullOrBlank() && q["api_key"].isNullOrBlank()) {
            return 401 to JSONObject().put("status_code", 7)
        }
        val path = ex.requestURI.path.split('/').drop(2)
        val search = path[0] == "search"
        val kind = path.getOrNull(if (search) 1 else 0).orEmpty()
        val language = q["language"].orEmpty().ifBlank { "en" }.take(2)
        val items = items<JSONObject>(data, kind)
        val body = if (path.size !in 2..3 || !data.has(kind)) null else if (search) {
            val query = q["query"].orEmpty().lowercase()
            val results = items.filter { query.isNotBlank() && query in it.getString("name").lowercase() }.map { row(it, kind, language) }
            JSONObject().put("results", JSONArray(results))
        } else items.firstOrNull { "${it["id"]}" == path[1] }?.let { item ->
            when (path.getOrNull(2)) {
                null -> row(item, kind, language)
                "images" -> JSONObject().put("id", item["id"]).put("backdrops", JSONArray(items<JSONArray>(item, "images").filter {
                    q["include_image_language"]?.split(',')?.contains("${it[1]}") ?: true
                }.map {
                    JSONObject().put("file_path", it[0]).put("iso_639_1", it[1]).put("width", it[2]).put("height", it[3])
                }))
                "videos" -> JSONObject().put("id", item["id"]).put("results", JSONArray(items<JSONArray>(item, "videos").filter { it[3] == language }.map {
                    JSONObject().put("iso_639_1", it[3]).put("key", it[0]).put("type", it[1]).put("official", it[2]).put("site", "YouTube")
                }))
                else -> null
            }
        }
        return if (body == null) 404 to JSONObject().put("status_code", 34) else 200 to body
    }

    private fun row(item: JSONObject, kind: String, language: String): JSONObject {
        val name = if (kind == "movie") "title" else "name"
        return JSONObject().put("id", item["id"]).put(name, item["name"]).put("original_$name", item["name"])
            .put(if (kind == "movie") "release_date" else "first_air_date", item["date"]).put("overview", item.optString(language))
            .put("poster_path", item["poster"]).put("backdrop_path", item["backdrop"])
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> items(from: JSONObject, key: String) = from.optJSONArray(key)?.let { a -> List(a.length()) { a[it] as T } }.orEmpty()

    private fun image(name: String): Pair<Int, Any?> {
        if (!Regex("[A-Za-z0-9]+\\.(jpg|png|webp)").matches(name)) return 404 to null
        // Every image is a single-colour 16x9 PNG whatever extension or size the path asks for,
        // unlike TMDB, which serves the stored picture.
        val picture = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, 16, 9, IntArray(144) { name.hashCode() and 0xFFFFFF }, 0, 16)
        return 200 to ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }
}
