/*
 * Decides when playback counts as finished, whether a finished entry may be dropped, and which
 * episode follows a finished one.
 */
package fr.obsaren.tv

object ResumePolicy {
    /**
     * Replay ids defer to ReplayRecovery, while other titles finish at 95 percent, so a 6000 ms
     * duration ends at 5700; a zero duration never finishes.
     */
    fun completed(progress: Progress): Boolean = if (progress.titleId.startsWith("replay:")) {
        ReplayRecovery.completed(progress.position, progress.duration)
    } else progress.duration > 0L && progress.position >= progress.duration * 0.95

    fun remove(progress: Progress): Boolean = completed(progress) && progress.episodeId.isEmpty()

    fun nextEpisode(episodes: List<Episode>, completedId: String): Episode? {
        val ordered = episodes.sortedWith(compareBy<Episode> { it.season }.thenBy { it.number })
        val index = ordered.indexOfFirst { it.id == completedId }
        return if (index >= 0) ordered.getOrNull(index + 1) else null
    }
}
