/*
 * Reports readiness, but while rebuffering and still loading, waits until the buffered media,
 * scaled by playback speed, covers targetMs.
 */
package fr.obsaren.tv

object PlaybackRefill {
    fun ready(
        engineReady: Boolean,
        engineLoading: Boolean,
        rebuffering: Boolean,
        bufferedUs: Long,
        speed: Float,
        targetMs: Int,
    ): Boolean = engineReady &&
        (!rebuffering || targetMs <= 0 || !engineLoading ||
            bufferedUs.toDouble() / speed.coerceAtLeast(0.1f) >= targetMs * 1_000.0)
}
