package fr.obsaren.tv

/** Picks a French synopsis first, then any non-English one, then whichever is available. */
internal object PreferredSynopsis {
    fun merge(title: Title, other: Title?): Title {
        // Other is considered only when its id matches, and blank plots never win.
        val candidates = listOfNotNull(title, other.takeIf { it?.id == title.id })
            .filter { it.plot.isNotBlank() }
        val chosen = candidates.firstOrNull { it.plotLanguage == "fr" }
            ?: candidates.firstOrNull { it.plotLanguage != "en" }
            ?: candidates.firstOrNull()
        // Every field except plot and plotLanguage comes from title. With no candidate, both
        // become empty.
        return title.copy(plot = chosen?.plot.orEmpty(), plotLanguage = chosen?.plotLanguage.orEmpty())
    }
}
