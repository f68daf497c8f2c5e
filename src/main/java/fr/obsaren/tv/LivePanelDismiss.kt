package fr.obsaren.tv

/** Dismisses the live panel of the playback activity. */
internal class LivePanelDismiss(private val receiver: PlaybackActivity) : () -> Unit {
    /**
     * Adapts dismissLivePanel to a no-argument function that holds the activity.
     */
    override fun invoke() {
        receiver.dismissLivePanel()
    }
}
