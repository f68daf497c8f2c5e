package fr.obsaren.tv

import java.util.LinkedHashMap

/** Access-ordered cache keeping at most 64 titles. */
class EnrichedCache : LinkedHashMap<String, Title>(64, 0.75f, true) {
    /**
     * Evicts the least recently accessed title when a 65th is inserted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Title>?) = size > 64
}
