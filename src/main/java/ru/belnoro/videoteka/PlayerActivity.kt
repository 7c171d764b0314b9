/*
 * onCreate picks the source and seeks before starting, and onPause stores the position on the
 * phone and on the server. The local file is used when Offline reports Ready; otherwise the server
 * URL is used with the authorization header.
 */
package ru.belnoro.videoteka

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Plays the phone copy or streams the server's file; keeps the position when left. */
class PlayerActivity : Activity() {
    private val prefs by lazy { Prefs(this) }
    /**
     * This requires the "id" extra, and without it the first use throws.
     */
    private val id by lazy { intent.getStringExtra("id")!! }
    val video by lazy { VideoView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(video)
        val api = prefs.api()
        val copy = Offline(this, prefs).state(id)
        if (copy is OfflineState.Ready) video.setVideoURI(Uri.fromFile(copy.file))
        else video.setVideoURI(Uri.parse(api.fileUrl(id)), mapOf("Authorization" to api.authHeader))
        // A position saved on the phone wins over the one passed in the intent. With neither,
        // playback starts at 0.
        video.seekTo((prefs.position(id) ?: intent.getLongExtra("position", 0)).toInt())
        video.start()
    }

    override fun onPause() {
        super.onPause()
        val ms = video.currentPosition.toLong()
        prefs.savePosition(id, ms)
        // The position is saved locally first and then sent to the server in a coroutine whose
        // errors are swallowed, so a failed request loses only the server copy.
        MainScope().launch { runCatching { prefs.api().patch(id, positionMs = ms) } }
    }
}
