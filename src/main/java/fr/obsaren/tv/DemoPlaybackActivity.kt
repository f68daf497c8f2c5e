/*
 * Forwards a known demo channel, read from saved state or else the intent, to PlaybackActivity as
 * demoId, then finishes itself.
 */
package fr.obsaren.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class DemoPlaybackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = savedInstanceState?.getString("channel") ?: intent.getStringExtra("channel")
        if (DemoStreams.media(id.orEmpty()) != null) startActivity(Intent(this, PlaybackActivity::class.java).putExtra("demoId", id))
        finish()
    }
}
