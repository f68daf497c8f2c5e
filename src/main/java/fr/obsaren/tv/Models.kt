/*
 * Text helpers for catalogue data: accent folding, HTML cleanup, YouTube key extraction, an
 * extension whitelist, a DTT name-to-number table, a live-name check and rating-to-age mapping.
 */
package fr.obsaren.tv

import java.text.Normalizer
import org.json.JSONObject

private val accents = Regex("\\p{M}+")
internal val kidsPattern = Regex("kids|enfant|jeunesse")

internal val fhdPattern = Regex("\\b(fhd|full hd)\\b")

internal val lowQualityPattern = Regex("\\b(hd|sd)$")

internal val qualityPattern =
    Regex("\\b(fhd|full hd|hd|sd|uhd|4k)\\b|\\([^)]*\\)")

internal val separators = Regex("[^a-z0-9]+")

internal val genreSeparators = Regex("[/, ·]+")

/**
 * Example: "Éclair" lowercases to "éclair", NFD splits é into e plus a combining mark, and
 * stripping the mark gives "eclair".
 */
fun fold(value: String): String =
    Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(accents, "")

@JvmName("foldExtension") fun String.fold(): String = fold(this)

private val htmlTags = Regex("<[^>]*>")

private val youtubeUrl = Regex("(?:youtu\\.be/|[?&]v=|embed/)([A-Za-z0-9_-]{11})")

private val youtubeId = Regex("[A-Za-z0-9_-]{11}")

internal val numericSourceId = Regex("\\d+")

/**
 * Pipe-led segments of up to 12 characters closed by a pipe, plus trailing spaces: "|FR|HD| Film"
 * matches "|FR|HD| ".
 */
internal val providerNamePrefix = Regex("^((?:\\|[^\\s|][^|]{0,11})+\\|)\\s*")

internal val providerYearSuffix = Regex("\\s*\\((19|20)\\d{2}\\)$")

internal val releaseYear = Regex("(19|20)\\d{2}")

/**
 * Optional leading + or -, a listed age, optional trailing +: "+16", "16+" and "-12" yield 16, 16
 * and 12.
 */
private val ageCertificate = Regex("^(?:\\+|-)?(6|7|10|12|13|14|16|18|21)(?:\\+)?$")

// French DTT channel names mapped to their channel numbers, starting at 1.
internal val tntNames: Map<String, Int> =
    listOf(
        "tf1", "france 2", "france 3", "france 4", "france 5", "m6", "arte", "lcp public senat",
        "w9", "tmc", "tfx", "gulli", "bfm tv", "cnews", "lci", "franceinfo", "cstar", "t18",
        "novo 19", "tf1 series films", "l equipe", "6ter", "rmc story", "rmc decouverte",
    ).withIndex().associate { (index, name) -> name to index + 1 }

fun clean(value: String): String = htmlTags.replace(value, "").replace("&amp;", "&").trim()

@JvmName("cleanExtension") fun String.clean(): String = clean(this)

/**
 * A URL form found anywhere in the value wins; otherwise the whole value is returned only if it is
 * itself an 11-character id, else null.
 */
fun youtubeKey(value: String): String? =
    youtubeUrl.find(value)?.groupValues?.get(1)
        ?: if (youtubeId.matches(value)) value else null

fun safeExtension(ext: String): String {
    val value = ext.lowercase()
    return if (value in setOf("mp4", "mkv", "avi", "ts", "m3u8", "webm", "m4v")) value else "mp4"
}

@JvmName("safeExtensionOf") fun String.safeExtension(): String = safeExtension(this)

// True while any live title has a blank name or only a quality code
// (UHD, HDR) as its name.
fun Catalogue.needsLiveNameRefresh(): Boolean =
    titles.any {
        it.kind == "live" && (it.name.isBlank() || it.name in setOf("UHD", "HDR"))
    }

/**
 * Keys are tried in order, skipping blank values; unrecognised values fall through to the next
 * key, e.g. an empty age_rating then certification "PG-13" gives 14; 0 means no usable rating.
 */
fun ageClassification(json: JSONObject): Int {
    for (key in listOf("age_rating", "certification", "mpaa", "age")) {
        val value = json.optString(key).trim().uppercase()
        if (value.isEmpty()) continue
        if (value in setOf("TV-MA", "R", "NC-17")) return 18
        if (value in setOf("TV-14", "PG-13")) return 14
        ageCertificate
            .matchEntire(value)?.let { return it.groupValues[1].toInt() }
    }
    return 0
}
