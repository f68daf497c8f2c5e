/*
 * Forwards each video event name and value to the wrapped scene.
 */
package fr.obsaren.tv

/** Function reference to [BrowseScene.videoEvent]. */
internal class VideoEventReference(private val scene: BrowseScene) : (String, Int) -> Unit {
    override fun invoke(event: String, value: Int) = scene.videoEvent(event, value)
}
