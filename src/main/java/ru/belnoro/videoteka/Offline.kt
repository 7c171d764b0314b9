/*
 * Keeps downloaded copies under filesDir/videos, one file per id. state is derived from an
 * in-memory set of ids being copied and from whether the finished file exists. start adds the id,
 * downloads on a plain thread into a .part file and renames it only after the whole body is
 * written, so a half-written file is never reported Ready. A notification keyed by the id's hash
 * shows indeterminate progress and is then replaced by the result text.
 */
package ru.belnoro.videoteka

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.Request

/** Copies of videos in the app's storage, saved in the background with a notification. */
class Offline(private val app: Context, prefs: Prefs) {
    /**
     * The set is concurrent because worker threads remove ids while the UI thread reads and adds
     * them.
     */
    private val loading = ConcurrentHashMap.newKeySet<String>()

    private fun file(id: String, ext: String = "mp4") = File(app.filesDir, "videos/$id.$ext")

    /**
     * Loading is checked first, so an id being copied never reports Ready.
     */
    fun state(id: String): OfflineState = when {
        id in loading -> OfflineState.Loading
        file(id).exists() -> OfflineState.Ready(file(id))
        else -> OfflineState.None
    }

    fun start(api: Api, v: Video) {
        // add returns false for an id already loading, so a second request starts nothing.
        if (!loading.add(v.id)) return
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("offline", "Копии на телефоне", NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(app, "offline").setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(v.displayTitle)
        val part = file(v.id, "part").apply { parentFile!!.mkdirs() }
        // The same id hash is used for the final notify, so the result replaces this progress
        // notification.
        nm.notify(v.id.hashCode(), note.setProgress(0, 0, true).build())
        thread {
            val text = try {
                val req = Request.Builder().url(api.fileUrl(v.id)).header("Authorization", api.authHeader).build()
                Api.client.newCall(req).execute().use { resp ->
                    check(resp.isSuccessful) { "ошибка сервера (${resp.code})" }
                    part.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                }
                // A failed rename throws here and falls into the catch, which deletes the part
                // file.
                check(part.renameTo(file(v.id)))
                "Сохранено на телефоне"
            } catch (e: Exception) {
                part.delete()
                "Не удалось скачать: ${e.message}"
            } finally {
                // The id is cleared before the final notification, so state already reads Ready or
                // None when it appears.
                loading.remove(v.id)
            }
            nm.notify(v.id.hashCode(), note.setProgress(0, 0, false).setContentText(text).build())
        }
    }

    fun remove(id: String) = file(id).delete()
}
