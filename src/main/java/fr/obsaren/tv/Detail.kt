package fr.obsaren.tv

/** Une page "détail" : le titre, plus ses épisodes s'il s'agit d'une série. */
data class Detail(
    val title: Title,
    val episodes: List<Episode> = emptyList(),
    val director: String = "",
    val cast: String = "",
)
