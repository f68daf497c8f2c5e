/*
 * Reads catalogue JSON as a stream with Android's JsonReader. Provider responses are turned into
 * one JSONObject per row, and cached title arrays are mapped straight to Title values. bounded
 * wraps the raw input so that reading past a byte limit throws an IOException. responseRows
 * accepts either a bare array or an object with exactly one "rows" array and passes each object
 * row through rows, which builds it with the depth-limited value. In both paths, array entries
 * that are not objects are skipped.
 */
package fr.obsaren.tv

import android.util.JsonReader
import android.util.JsonToken.BEGIN_ARRAY
import android.util.JsonToken.BEGIN_OBJECT
import android.util.JsonToken.BOOLEAN
import android.util.JsonToken.NULL
import android.util.JsonToken.NUMBER
import android.util.JsonToken.STRING
import org.json.JSONArray
import org.json.JSONObject
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal object CatalogueJson {
    /**
     * Default cap of 128 MiB for bounded.
     */
    const val MAX_RESPONSE_BYTES = 128L * 1024 * 1024

    fun bounded(input: InputStream, limit: Long = MAX_RESPONSE_BYTES): InputStream =
        object : FilterInputStream(input) {
            // Running total of bytes returned so far, shared by both read overloads.
            private var count = 0L

            // Returns size unchanged so reads pass their result through; -1 (end of stream) and 0
            // add nothing. With limit 100, reads of 60 then 50 bytes bring count to 110, so the
            // second call throws even though its bytes are already in the caller's array.
            private fun accept(size: Int): Int {
                if (size > 0) {
                    count += size.toLong()
                    if (count > limit) {
                        throw IOException("Catalogue trop volumineux.")
                    }
                }

                return size
            }

            override fun read() = super.read().also { if (it >= 0) accept(1) }
            // FilterInputStream.read(ByteArray) delegates to this overload, so whole-array reads
            // are counted as well.
            override fun read(bytes: ByteArray, offset: Int, length: Int) =
                accept(`in`.read(bytes, offset, length))
        }

    fun rows(reader: JsonReader, consume: (JSONObject) -> Unit) {
        // A row list must be a JSON array; anything else fails with an IllegalStateException.
        check(reader.peek() == BEGIN_ARRAY) { "Catalogue indisponible." }
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() == BEGIN_OBJECT) {
                // The cast holds because value returns a JSONObject whenever the next token is
                // BEGIN_OBJECT; rows start at depth 0.
                consume(value(reader, 0) as JSONObject)
            } else {
                reader.skipValue()
            }
        }
        reader.endArray()
    }

    fun cachedTitles(reader: JsonReader, consume: (Title) -> Unit) {
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() != BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }

            // One slot per Title constructor parameter, in the order the key mapping below
            // assigns; keys that are absent stay null.
            val fields = arrayOfNulls<String>(21)
            reader.beginObject()
            while (reader.hasNext()) {
                val index = when (reader.nextName()) {
                    "id" -> 0
                    "sourceId" -> 1
                    "kind" -> 2
                    "name" -> 3
                    "categoryId" -> 4
                    "category" -> 5
                    "poster" -> 6
                    "backdrop" -> 7
                    "extension" -> 8
                    "plot" -> 9
                    "genre" -> 10
                    "year" -> 11
                    "rating" -> 12
                    "added" -> 13
                    "trailer" -> 14
                    "archiveDays" -> 15
                    "replayStart" -> 16
                    "replayMinutes" -> 17
                    "replayExpires" -> 18
                    "minimumAge" -> 19
                    "directUrl" -> 20
                    else -> -1
                }
                if (index < 0) {
                    reader.skipValue()
                } else {
                    // Numbers are kept as raw text and parsed later, booleans become "true" or
                    // "false", and null, object or array values leave the slot null; if a key
                    // repeats, its last value wins.
                    fields[index] = when (reader.peek()) {
                        STRING, NUMBER -> reader.nextString()
                        BOOLEAN -> reader.nextBoolean().toString()
                        else -> {
                            reader.skipValue()
                            null
                        }
                    }
                }
            }
            reader.endObject()
            // The first six fields are required, and requireNotNull aborts the whole read on the
            // first title missing one. The others fall back to defaults, for example
            // "rating":"n/a" gives 0.0 and a missing extension gives "mp4".
            consume(
                Title(
                    requireNotNull(fields[0]),
                    requireNotNull(fields[1]),
                    requireNotNull(fields[2]),
                    requireNotNull(fields[3]),
                    requireNotNull(fields[4]),
                    requireNotNull(fields[5]),
                    fields[6].orEmpty(),
                    fields[7].orEmpty(),
                    fields[8] ?: "mp4",
                    fields[9].orEmpty(),
                    fields[10].orEmpty(),
                    fields[11].orEmpty(),
                    fields[12]?.toDoubleOrNull() ?: 0.0,
                    fields[13]?.toLongOrNull() ?: 0L,
                    fields[14].orEmpty(),
                    fields[15]?.toIntOrNull() ?: 0,
                    fields[16].orEmpty(),
                    fields[17]?.toIntOrNull() ?: 0,
                    fields[18]?.toLongOrNull() ?: 0L,
                    fields[19]?.toIntOrNull() ?: 0,
                    fields[20].orEmpty(),
                )
            )
        }
        reader.endArray()
    }

    fun responseRows(reader: JsonReader, consume: (JSONObject) -> Unit) {
        // A top-level array is taken as the row list itself.
        if (reader.peek() == BEGIN_ARRAY) return rows(reader, consume)
        check(reader.peek() == BEGIN_OBJECT) { "Catalogue indisponible." }
        reader.beginObject()
        var found = false
        while (reader.hasNext()) {
            if (reader.nextName() == "rows") {
                // A second "rows" key makes the response invalid, so rows cannot be emitted twice.
                check(!found)
                rows(reader, consume)
                found = true
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        // An object with no "rows" key is rejected only after it has been read in full.
        check(found) { "Catalogue indisponible." }
    }

    private fun value(reader: JsonReader, depth: Int): Any {
        // Limits recursion: a row is depth 0, so any value nested 49 levels below it throws.
        check(depth <= 48) { "Réponse fournisseur invalide." }
        return when (reader.peek()) {
            // Numbers stay strings, which keeps their exact text, such as large ids or "1.50".
            STRING, NUMBER -> reader.nextString()
            BOOLEAN -> reader.nextBoolean()
            BEGIN_OBJECT -> JSONObject().also { json ->
                reader.beginObject()
                while (reader.hasNext()) json.put(reader.nextName(), value(reader, depth + 1))
                reader.endObject()
            }

            BEGIN_ARRAY -> JSONArray().also { json ->
                reader.beginArray()
                while (reader.hasNext()) json.put(value(reader, depth + 1))
                reader.endArray()
            }

            NULL -> {
                reader.nextNull()
                // JSONObject.NULL keeps the key present; putting a Kotlin null into a JSONObject
                // would remove it.
                JSONObject.NULL
            }

            else -> error("Réponse fournisseur invalide.")
        }
    }
}
