/*
 * Records playback position and duration for one episode of a title.
 */
package fr.obsaren.tv

data class Progress(
    val titleId: String,
    val episodeId: String,
    val position: Long,
    val duration: Long,
    val name: String,
    val extension: String
)
