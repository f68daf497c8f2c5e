/*
 * Saves a Catalogue to a compact binary cache and loads it back. The header holds a format
 * version, a stamp and size supplied by the caller, and the catalogue's update time. write and
 * read must stay in step field for field: each category is three length-prefixed UTF-8 strings,
 * and each title is 21 fields in a fixed order of strings, doubles, longs and ints. read throws on
 * a header mismatch, an out-of-range count or trailing bytes, and DataInputStream throws
 * EOFException on truncation, so a stale or damaged cache never yields a partial catalogue.
 */
package fr.obsaren.tv

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

internal object CatalogueBinary {
    private const val VERSION = 2

    /**
     * Writes the UTF-8 byte count as a 4-byte big-endian int before the bytes; it counts bytes,
     * not characters, so "é" is written with length 2.
     */
    private fun DataOutputStream.string(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.string(): String {
        val length = readInt()
        // Bounds the declared length to 16 MiB before allocating, so a corrupt prefix such as -1
        // or 2^31-1 throws instead of failing the allocation.
        require(length in 0..16_777_216)
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }

    fun write(output: OutputStream, catalogue: Catalogue, stamp: Long, size: Long) {
        // Wraps only if the caller has not already buffered the stream; the caller's stream is
        // flushed but never closed here.
        val stream = DataOutputStream(if (output is BufferedOutputStream) output else BufferedOutputStream(output, 65_536))
        // Header order (version, stamp, size, updated) must match the checks at the start of read.
        stream.writeInt(VERSION); stream.writeLong(stamp); stream.writeLong(size); stream.writeLong(catalogue.updated)
        stream.writeInt(catalogue.categories.size)
        catalogue.categories.forEach { category ->
            stream.string(category.id);stream.string(category.name);stream.string(category.kind)
        }
        stream.writeInt(catalogue.titles.size)
        // The per-title order here is the Title constructor order used in read; adding, removing
        // or moving a field needs the same change in both places and a VERSION bump.
        catalogue.titles.forEach { title ->
            stream.string(title.id);stream.string(title.sourceId);stream.string(title.kind);stream.string(title.name);stream.string(title.categoryId)
            stream.string(title.category);stream.string(title.poster);stream.string(title.backdrop);stream.string(title.extension);stream.string(title.plot)
            stream.string(title.genre);stream.string(title.year);stream.writeDouble(title.rating);stream.writeLong(title.added);stream.string(title.trailer)
            stream.writeInt(title.archiveDays);stream.string(title.replayStart);stream.writeInt(title.replayMinutes);stream.writeLong(title.replayExpires);stream.writeInt(title.minimumAge);stream.string(title.directUrl)
        }
        // Without this flush, the last part of the 64 KiB buffer could stay unwritten, because the
        // stream is not closed.
        stream.flush()
    }

    fun read(input: InputStream, stamp: Long, size: Long): Catalogue {
        val stream = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 65_536))
        // The header must match the format version and the stamp and size the cache was written for.
        require(stream.readInt() == VERSION && stream.readLong() == stamp && stream.readLong() == size)
        // Count limits stop a corrupt header from building huge lists before the string checks
        // run.
        val updated = stream.readLong(); val categoryCount = stream.readInt(); require(categoryCount in 0..100_000)
        val categories = List(categoryCount) { Category(stream.string(), stream.string(), stream.string()) }
        val titleCount = stream.readInt(); require(titleCount in 0..1_000_000)
        val titles = List(titleCount) {
            Title(
                stream.string(), stream.string(), stream.string(), stream.string(), stream.string(), stream.string(), stream.string(),
                stream.string(), stream.string(), stream.string(), stream.string(), stream.string(), stream.readDouble(), stream.readLong(),
                stream.string(), stream.readInt(), stream.string(), stream.readInt(), stream.readLong(), stream.readInt(), stream.string()
            )
        }
        // Any byte left after the last title means the file does not match this layout, so it is
        // rejected.
        require(stream.read() == -1)
        return Catalogue(titles, categories, updated)
    }
}
