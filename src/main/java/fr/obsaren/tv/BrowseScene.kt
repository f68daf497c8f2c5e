package fr.obsaren.tv

/** Drives the hero carousel's rotation from the trailer preview's video events. */
class BrowseScene(val rotation: HeroRotation = HeroRotation()) {
    fun videoEvent(event: String, value: Int) {
        when (event) {
            "image" -> rotation.picture()
            "loading" -> rotation.loading()
            "state" -> rotation.playback(value)
            "duration" -> rotation.duration(value)
            "interaction" -> rotation.hold()
        }
    }
}
