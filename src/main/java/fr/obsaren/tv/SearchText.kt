package fr.obsaren.tv

object SearchText {
    private val englishAnd = Regex("""\band\b""")
    private val separators = Regex("""[^\p{L}\p{N}]+""")

    /** Turns `&` and the English `and` into the French `et`. */
    fun conjunctions(folded: String): String = englishAnd.replace(folded.replace("&", " et "), "et")

    /**
     * Conjunctions run before separators collapse, else `&` would vanish instead of becoming `et`.
     */
    fun normalized(value: String): String = separators.replace(conjunctions(fold(value)), " ").trim()
}
