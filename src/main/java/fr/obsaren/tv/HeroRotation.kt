/*
 * Decides when the hero area moves on: 9 s for an image, 12 s for a trailer load, and a
 * duration-based budget once the trailer plays. Callers reset with picture() for each item, feed
 * player events through duration() and playback(), and poll tick(); hold() pins the item until the
 * next picture().
 */
package fr.obsaren.tv

import kotlin.math.roundToLong

/**
 * Rotation héro, sans dépendance Android.
 * Codes d'état du lecteur : 0 terminé, 1 lecture, 2 pause, 3 chargement.
 */
class HeroRotation {
    enum class Mode { IMAGE, LOADING, VIDEO }

    var mode = Mode.IMAGE
        private set
    var elapsedMs = 0L
        private set
    var budgetMs = IMAGE_MS
        private set
    var pinned = false
        private set
    var state = -1
        private set

    private var durationMs = 0
    private var ended = false
    private var lastTick: Long? = null

    fun picture() {
        mode = Mode.IMAGE
        elapsedMs = 0
        budgetMs = IMAGE_MS
        pinned = false
        state = -1
        durationMs = 0
        ended = false
        lastTick = null
    }

    fun loading() {
        // Une vidéo déjà en cours n'est pas ramenée à l'état de chargement.
        if (mode == Mode.VIDEO) return
        mode = Mode.LOADING
        elapsedMs = 0
        budgetMs = LOADING_MS
        lastTick = null
    }

    fun duration(value: Int) {
        // Zero, negative or day-long durations are ignored, and the previous value is kept.
        if (value !in 1 until 86_400_000) return
        durationMs = value
        if (mode == Mode.VIDEO) budgetMs = videoBudget(value)
    }

    fun playback(value: Int) {
        state = value
        // Only the first playing state switches to video and restarts the count. Later plays keep
        // the elapsed time.
        if (value == 1 && mode != Mode.VIDEO) {
            mode = Mode.VIDEO
            elapsedMs = 0
            budgetMs = videoBudget(durationMs)
            lastTick = null
        }
        if (value == 0 && mode == Mode.VIDEO) ended = true
    }

    fun hold() {
        pinned = true
    }

    fun suspend() {
        lastTick = null
    }

    /** L'écart entre deux ticks est borné à 500 ms et ne compte que si [visibleAndIdle] et hors épinglage. */
    fun tick(now: Long, visibleAndIdle: Boolean): Boolean {
        // The first tick after a reset or suspend() counts zero, and each gap is clamped to 0–500
        // ms.
        val delta = lastTick?.let { (now - it).coerceIn(0, 500) } ?: 0L
        lastTick = now
        if (!visibleAndIdle || pinned) return false
        if (mode == Mode.VIDEO && ended) return true
        // While the video is paused or loading, time is not counted.
        if (mode != Mode.VIDEO || state == 1) elapsedMs += delta
        return elapsedMs >= budgetMs
    }

    fun label(): String {
        if (pinned) return "Bande-annonce entière · défilement arrêté"
        if (mode == Mode.LOADING || (mode == Mode.VIDEO && state == 3)) {
            return "Chargement de la bande-annonce…"
        }
        if (mode == Mode.VIDEO && state == 2) return "Aperçu en pause"
        // The remaining time is rounded up, so 8 001 ms left shows 9 s.
        val seconds = ((budgetMs - elapsedMs).coerceAtLeast(0) + 999) / 1000
        val prefix = if (mode == Mode.VIDEO) "Aperçu · suivant dans " else "Suivant dans "
        return "$prefix$seconds s"
    }

    companion object {
        const val IMAGE_MS = 9_000L
        const val LOADING_MS = 12_000L
        /**
         * This is used when no duration is known. With videoBudget, 120 000 ms gives 30 000/5 000
         * = 6, so the budget is 30 000 ms.
         */
        const val DEFAULT_VIDEO_MS = 35_000L

        /** ¼ de la bande-annonce, arrondi aux 5 s, borné, mais jamais au-delà de la vidéo. */
        fun videoBudget(durationMs: Int) =
            if (durationMs <= 0) DEFAULT_VIDEO_MS
            else minOf(
                durationMs.toLong(),
                ((durationMs / 4.0 / 5_000.0).roundToLong() * 5_000).coerceIn(25_000, 45_000)
            )
    }
}
