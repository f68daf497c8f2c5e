// Stand-in for the account portal, sync service and cinema search: device pairing (the phone's confirm is
// `main confirm <code>`), sessions, sources, pull/mutate, backup, privacy, /v1/search, entitlements (unpaid
// unless a test fills `plans`) and billing (never verifies). State lives in -Dstandin.cloud.dir or a temp dir.
package fr.obsaren.tv.stubs

import com.sun.net.httpserver.HttpServer
import fr.obsaren.tv.stubs.HttpsStandIn.error
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.text.Normalizer
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CloudStandIn {
    private const val PRIVACY = "2026-10-19"
    private const val CODES = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val fields = mapOf("profiles" to "name", "favorites" to "profileId sourceKey titleId",
        "watched" to "profileId sourceKey titleId episodeId",
        "progress" to "profileId sourceKey titleId positionMs durationMs",
        "shortcuts" to "profileId sourceKey titleId route mode items")
    private val stop = setOf("les", "des", "une", "avec", "pour", "dans", "sur", "qui", "the", "and", "film", "films", "serie", "series")
    private val random = SecureRandom()
    private val data by lazy { JSONObject(File("stubs/data/cloud/catalogue.json").readText()) }
    private val pairings = mutableMapOf<String, JSONObject>()
    private var state = JSONObject()
    private var file: File? = null
    val plans = ConcurrentHashMap<String, JSONObject>()

    fun register(server: HttpServer) {
        val dir = System.getProperty("standin.cloud.dir")?.let(::File) ?: Files.createTempDirectory("cloud").toFile()
        file = File(dir.apply { mkdirs() }, "cloud.json").also { state = JSONObject(if (it.exists()) it.readText() else "{}") }
        pairings.clear()
        plans.clear()
        server.createContext("/v1/") { exchange ->
            HttpsStandIn.serve(exchange) {
                handle(exchange.requestURI.path, HttpsStandIn.json(exchange),
                    exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
            }
        }
    }

    private fun now() = System.currentTimeMillis()
    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun table(name: String) = state.optJSONObject(name) ?: JSONObject().also { state.put(name, it) }
    private fun values(o: JSONObject) = o.keys().asSequence().map(o::getJSONObject).toList()
    private fun list(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    private fun next(account: JSONObject) = (account.optLong("seq") + 1).also { account.put("seq", it) }

    private fun account(id: String) = table("accounts").optJSONObject(id) ?: JSONObject().put("aiAccepted", false)
        .put("records", JSONObject()).put("sources", JSONObject()).put("backup", JSONObject().put("revision", 0))
        .put("searches", JSONObject()).also { table("accounts").put(id, it) }

    @Synchronized
    fun confirm(code: String, accountId: String? = null): Pair<Int, JSONObject> {
        val wanted = code.uppercase().filter { it in CODES }
        val pairing = pairings.values.find { it.getString("code") == wanted && it.getLong("expires") > now() && !it.has("accountId") }
            ?: return 404 to error("Code inconnu ou expiré")
        val id = accountId?.takeIf { it.isNotBlank() } ?: "account-${token().take(12)}"
        account(id)
        pairing.put("accountId", id)
        save()
        return 200 to JSONObject().put("accountId", id).put("name", pairing.getString("name"))
    }

    @Synchronized
    private fun handle(path: String, body: JSONObject, bearer: String): Pair<Int, JSONObject> {
        when (path) {
            "/v1/device/begin" -> {
                val name = body.optString("name").ifBlank { return 400 to error("Nom manquant") }
                pairings.values.removeIf { it.getLong("expires") < now() }
                val code = (1..8).map { CODES[random.nextInt(CODES.length)] }.joinToString("")
                val secret = token()
                pairings[secret] = JSONObject().put("code", code).put("name", name.take(60)).put("expires", now() + 600_000)
                return 201 to JSONObject().put("code", code).put("deviceSecret", secret).put("expiresIn", 600).put("pollInterval", 5)
            }
            "/v1/device/poll" -> {
                val secret = body.optString("deviceSecret")
                val pairing = pairings[secret]
                if (pairing == null || pairing.getLong("expires") < now()) {
                    pairings.remove(secret)
                    return 410 to error("Code expiré ou déjà utilisé")
                }
                val accountId = pairing.optString("accountId").ifEmpty { return 202 to JSONObject().put("status", "pending") }
                pairings.remove(secret)
                val token = token()
                table("sessions").put(token, JSONObject().put("accountId", accountId).put("device", token().take(16))
                    .put("name", pairing.getString("name")))
                save()
                return 200 to JSONObject().put("token", token).put("accountId", accountId)
            }
            "/v1/device/confirm" -> return confirm(body.getString("code"), body.optString("accountId"))
        }
        val session = table("sessions").optJSONObject(bearer) ?: return 401 to error("Session inconnue")
        val id = session.getString("accountId")
        val account = account(id)
        val paid = plans[id]?.takeIf { it.optLong("expiresAt") > now() }
        val plan = paid?.optString("plan") ?: "free"
        val backup = account.getJSONObject("backup")
        fun backupState() = JSONObject().put("backup", JSONObject()
            .put("current", backup.optString("device") == session.getString("device")).put("revision", backup.getLong("revision")))
        fun privacy() = JSONObject().put("version", PRIVACY).put("aiAccepted", account.getBoolean("aiAccepted"))
        val month = YearMonth.now().toString()
        val searches = account.getJSONObject("searches")
        val remaining = maxOf(0, data.getInt("searchesPerMonth") - searches.optInt(month))
        fun denied() = if (paid != null) null else {
            if (!backup.has("device")) backup.put("device", session.getString("device")).put("revision", next(account))
            if (backup.getString("device") == session.getString("device")) null
            else 402 to error("Sauvegarde utilisée par un autre appareil").put("code", "backup_device_required")
        }
        val result = when (path) {
            "/v1/logout" -> 200 to JSONObject().also { table("sessions").remove(bearer) }
            "/v1/entitlements" -> 200 to JSONObject().put("plan", plan).put("mode", "commercial")
                .put("premium", plan == "premium").put("expiresAt", paid?.getLong("expiresAt") ?: JSONObject.NULL)
                .put("offers", data.getJSONObject("offers"))
                .put("capabilities", JSONObject().put("cloudSync", paid != null).put("intelligentSearch", plan == "premium"))
                .put("aiAllowance", JSONObject().put("enforced", true).put("remaining", remaining))
            "/v1/billing/options" -> 200 to JSONObject().put("accountToken", HttpsStandIn.sha256(id.toByteArray()))
                .put("stores", JSONObject().put("google", data.getJSONObject("google")))
            "/v1/billing/verify" -> if (body.optString("provider") != "google" || body.optString("proof").isBlank())
                400 to error("Preuve d’achat invalide")
            else 200 to JSONObject().put("verified", false).put("active", false).put("sandbox", false)
            "/v1/privacy" -> 200 to privacy()
            "/v1/privacy/ai" -> when {
                body.optString("version") != PRIVACY -> 409 to privacy().put("error", "Version de l’information périmée")
                body.opt("accepted") !is Boolean -> 400 to error("Choix manquant")
                else -> account.put("aiAccepted", body.getBoolean("accepted")).let { 200 to privacy() }
            }
            "/v1/backup/status" -> 200 to backupState()
            "/v1/backup/select" -> if (!body.optBoolean("currentDevice") || body.optLong("expectedRevision") != backup.getLong("revision") ||
                (backup.has("device") && !body.optBoolean("replace"))) 409 to backupState()
            else {
                backup.put("device", session.getString("device")).put("revision", next(account))
                200 to backupState()
            }
            "/v1/sources/status" -> 200 to JSONObject().put("sourceDeletionSupported", true).put("sources",
                JSONArray(values(account.getJSONObject("sources")).map { JSONObject(it, arrayOf("key", "revision", "deleted")) }))
            "/v1/sources/list" -> 200 to JSONObject().put("sources", JSONArray(values(account.getJSONObject("sources"))
                .filter { !it.getBoolean("deleted") }.map { JSONObject(it, arrayOf("key", "revision", "value")) }))
            "/v1/sources/save", "/v1/setup/sources/save" -> saveSource(account, body)
            "/v1/pull" -> denied() ?: pull(account, body.optLong("cursor")).apply { if (paid == null) second.put("accessMode", "backup") }
            "/v1/mutate" -> denied() ?: mutate(account, body)
            "/v1/search" -> when {
                plan != "premium" -> 403 to error("Recherche IA réservée à Premium")
                !account.getBoolean("aiAccepted") -> 403 to error("Autorisez la recherche IA dans Confidentialité")
                body.optString("phase") == "plan" && remaining == 0 -> 429 to error("Recherches IA épuisées ce mois-ci")
                else -> search(body).also { if (it.first == 200 && body.optString("phase") == "plan") searches.put(month, searches.optInt(month) + 1) }
            }
            else -> 404 to error("Inconnu")
        }
        save()
        return result
    }

    private fun saveSource(account: JSONObject, body: JSONObject): Pair<Int, JSONObject> {
        val key = body.optString("key")
        val value = body.optJSONObject("value")
        if (!key.matches(Regex("[a-f0-9]{64}")) || (value != null && listOf("name", "server", "username", "password").any { value.opt(it) !is String }))
            return 400 to error("Source invalide")
        val sources = account.getJSONObject("sources")
        val current = sources.optJSONObject(key)
        if (body.optLong("expectedRevision") != (current?.getLong("revision") ?: 0L))
            return 409 to JSONObject().put("current", current?.let { JSONObject(it, arrayOf("key", "revision", "value")) })
        val revision = next(account)
        sources.put(key, JSONObject().put("key", key).put("revision", revision).put("deleted", value == null).put("value", value))
        return 200 to JSONObject().put("revision", revision)
    }

    private fun change(record: JSONObject) = JSONObject(record, arrayOf("collection", "key", "revision", "deleted", "value"))

    private fun pull(account: JSONObject, cursor: Long): Pair<Int, JSONObject> {
        val changes = values(account.getJSONObject("records")).filter { it.getLong("revision") > cursor }.sortedBy { it.getLong("revision") }
        val page = changes.take(50)
        return 200 to JSONObject().put("changes", JSONArray(page.map(::change)))
            .put("cursor", page.lastOrNull()?.getLong("revision") ?: cursor).put("hasMore", changes.size > page.size)
    }

    private fun mutate(account: JSONObject, body: JSONObject): Pair<Int, JSONObject> {
        val collection = body.optString("collection")
        val key = body.optString("key")
        val value = body.optJSONObject("value")
        val deleted = body.optBoolean("deleted")
        val required = fields[collection]?.split(" ")
        if (required == null || (!deleted && (value == null || !required.all(value::has))) ||
            (collection == "shortcuts" && !deleted && value?.opt("items") !is JSONArray)) return 400 to error("Invalid mutation")
        val records = account.getJSONObject("records")
        val current = records.optJSONObject("$collection|$key")
        if (current != null && current.optString("mutationId") == body.optString("mutationId"))
            return 200 to JSONObject().put("revision", current.getLong("revision"))
        if (body.optLong("expectedRevision") != (current?.getLong("revision") ?: 0L))
            return 409 to JSONObject().put("current", current?.let(::change))
        val revision = next(account)
        records.put("$collection|$key", JSONObject().put("collection", collection).put("key", key).put("revision", revision)
            .put("deleted", deleted).put("value", value).put("mutationId", body.optString("mutationId")))
        return 200 to JSONObject().put("revision", revision)
    }

    private fun words(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        .split(Regex("[^a-z0-9]+")).filter { it.length > 2 && it !in stop }.toSet()

    private fun search(body: JSONObject): Pair<Int, JSONObject> {
        val query = words(body.optString("query"))
        if (query.isEmpty()) return 400 to error("Recherche vide")
        val kind = body.optString("kind", "all")
        val hits = list(data.getJSONArray("titles"))
            .filter { (kind == "all" || kind == it.getString("kind")) && words("${it.getString("name")} ${it.getString("tags")}").any(query::contains) }
        if (body.optString("phase") == "plan") return 200 to JSONObject().put("names", JSONArray(hits.map { it.getString("name") }))
            .put("terms", JSONArray(query.toList())).put("needsWeb", false)
        val names = hits.map { words(it.getString("name")) }
        val rows = list(body.optJSONArray("catalogue"))
        val chosen = rows.filter { row ->
            val title = words(row.optString("title"))
            names.any(title::containsAll) || words("${row.optString("title")} ${row.optString("description")} ${row.optString("channel")}").any(query::contains)
        }
        return 200 to JSONObject().put("criteria", "Titres liés à : ${query.joinToString(", ")}").put("candidates", JSONArray(chosen.map {
            if (kind == "replay") JSONObject().put("id", it.getString("id"))
            else JSONObject().put("id", it.getString("id")).put("kind", it.optString("kind")).put("year", it.optInt("year"))
                .put("names", JSONArray().put(it.optString("title")))
        }))
    }

    private fun save() {
        file?.writeText(state.toString())
    }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2 && args[0] == "confirm") { "usage: CloudStandIn confirm <code> [accountId] [port]" }
        val port = args.getOrNull(3) ?: "8443"
        val client = OkHttpClient.Builder().sslSocketFactory(HttpsStandIn.tls().socketFactory, HttpsStandIn.trust).build()
        val request = Request.Builder().url("https://127.0.0.1:$port/v1/device/confirm").post(JSONObject().put("code", args[1])
            .put("accountId", args.getOrNull(2).orEmpty()).toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { println("${it.code} ${it.body?.string()}") }
    }
}
