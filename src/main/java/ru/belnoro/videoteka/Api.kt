/*
 * Wraps the server's /api endpoints. Each public suspend method builds a request through req,
 * which adds the bearer token, then sends it through call on the IO dispatcher with one OkHttp
 * client shared by all Api instances. It then parses the JSON reply. call turns a non-2xx status
 * or a transport failure into ApiException with a readable message. parse maps one video object to
 * Video, so list and add return the same shape.
 */
package ru.belnoro.videoteka

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Тонкий клиент к /api (OkHttp). Ошибки сервера → понятный текст. */
class Api(baseUrl: String, private val token: String) {
    val base: String = baseUrl.trim().trimEnd('/')

    // URL файла и превью + заголовок Authorization.
    fun fileUrl(id: String) = "$base/api/videos/$id/file"
    /**
     * The token travels URL-encoded in the query string here, while fileUrl carries none and
     * relies on authHeader.
     */
    fun thumbUrl(id: String) = "$base/api/videos/$id/thumb?token=${java.net.URLEncoder.encode(token, "UTF-8")}"
    val authHeader: String get() = "Bearer $token"

    /**
     * Returns the builder, not a Request, so each caller picks the HTTP method before build().
     */
    private fun req(path: String) =
        Request.Builder().url(base + path).header("Authorization", authHeader)

    /**
     * execute() blocks, so it runs on Dispatchers.IO; use closes the response on every path.
     */
    private suspend fun call(r: Request): String = withContext(Dispatchers.IO) {
        try {
            client.newCall(r).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // A non-JSON error body gives null, and a missing "detail" gives "", so both
                    // fall through to the generic message.
                    val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                    val msg = when {
                        resp.code == 401 -> "Неверный ключ доступа"
                        !detail.isNullOrBlank() -> detail
                        else -> "Ошибка сервера (${resp.code})"
                    }
                    throw ApiException(msg)
                }
                body
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Нет связи с сервером: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    suspend fun list(): List<Video> {
        val out = call(req("/api/videos").get().build())
        val arr = JSONObject(out).getJSONArray("videos")
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }

    suspend fun stats(): Stats {
        val out = call(req("/api/stats").get().build())
        val o = JSONObject(out)
        // optLong yields 0 for a missing field.
        return Stats(o.optLong("used_bytes"), o.optLong("limit_bytes"))
    }

    suspend fun add(url: String): Video {
        val body = JSONObject().put("url", url).toString().toRequestBody(JSON)
        return parse(JSONObject(call(req("/api/videos").post(body).build())))
    }

    suspend fun retry(id: String) {
        // Пустое тело без content-type.
        val empty = ByteArray(0).toRequestBody(null)
        call(req("/api/videos/$id/retry").post(empty).build())
    }

    suspend fun delete(id: String) { call(req("/api/videos/$id").delete().build()) }

    /** PATCH прогресса/просмотра/закрепления. Передавать только меняемое. */
    suspend fun patch(id: String, positionMs: Long? = null, watched: Boolean? = null, pinned: Boolean? = null) {
        val o = JSONObject()
        if (positionMs != null) o.put("position_ms", positionMs)
        if (watched != null) o.put("watched", watched)
        if (pinned != null) o.put("pinned", pinned)
        call(req("/api/videos/$id").patch(o.toString().toRequestBody(JSON)).build())
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        internal val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Missing, JSON null and blank values all map to null, e.g. "title": "  " gives null.
         */
        private fun JSONObject.str(name: String): String? =
            if (isNull(name) || !has(name)) null else getString(name).takeIf { it.isNotBlank() }

        /**
         * id, url and status use getString, so a missing one throws JSONException instead of
         * defaulting.
         */
        private fun parse(o: JSONObject) = Video(
            id = o.getString("id"),
            url = o.getString("url"),
            status = o.getString("status"),
            progress = o.optDouble("progress", 0.0),
            title = o.str("title"),
            uploader = o.str("uploader"),
            source = o.str("source"),
            durationSec = if (o.isNull("duration")) null else o.optInt("duration"),
            fileSize = if (o.isNull("filesize")) null else o.optLong("filesize"),
            error = o.str("error"),
            positionMs = o.optLong("position_ms", 0),
            watched = o.optBoolean("watched", false),
            pinned = o.optBoolean("pinned", false),
            hasThumb = o.optBoolean("has_thumb", false),
            queuePosition = if (o.has("queue_position") && !o.isNull("queue_position"))
                o.getInt("queue_position") else null,
        )
    }
}
