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
    private val loading = ConcurrentHashMap.newKeySet<String>()

    private fun file(id: String, ext: String = "mp4") = File(app.filesDir, "videos/$id.$ext")

    fun state(id: String): OfflineState = when {
        id in loading -> OfflineState.Loading
        file(id).exists() -> OfflineState.Ready(file(id))
        else -> OfflineState.None
    }

    fun start(api: Api, v: Video) {
        if (!loading.add(v.id)) return
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("offline", "Копии на телефоне", NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(app, "offline").setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(v.displayTitle)
        val part = file(v.id, "part").apply { parentFile!!.mkdirs() }
        thread {
            val text = try {
                val req = Request.Builder().url(api.fileUrl(v.id)).header("Authorization", api.authHeader).build()
                Api.client.newCall(req).execute().use { resp ->
                    check(resp.isSuccessful) { "ошибка сервера (${resp.code})" }
                    val body = resp.body!!
                    val input = body.byteStream()
                    var done = 0L
                    var shown = 0L
                    val buf = ByteArray(1 shl 16)
                    part.outputStream().use { out ->
                        while (true) {
                            val n = input.read(buf).takeIf { it >= 0 } ?: break
                            out.write(buf, 0, n)
                            done += n
                            if (System.currentTimeMillis() - shown > 1000) { // faster updates are dropped by the system
                                shown = System.currentTimeMillis()
                                val total = body.contentLength()
                                nm.notify(v.id.hashCode(), note.setProgress(100, (done * 100 / total).toInt(), total <= 0).build())
                            }
                        }
                    }
                }
                check(part.renameTo(file(v.id)))
                "Сохранено на телефоне"
            } catch (e: Exception) {
                part.delete()
                "Не удалось скачать: ${e.message}"
            } finally {
                loading.remove(v.id)
            }
            nm.notify(v.id.hashCode(), note.setProgress(0, 0, false).setContentText(text).build())
        }
    }

    fun remove(id: String) = file(id).delete()
}
