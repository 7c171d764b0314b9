/*
 * Stores the server address, access key and per-video playback positions in one private
 * SharedPreferences file. Server and token read as empty strings until set.
 */
package ru.belnoro.videoteka

import android.content.Context

class Prefs(app: Context) {
    private val sp = app.getSharedPreferences("videoteka", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", "")!!
        set(v) = sp.edit().putString("server", v).apply()
    var token: String
        get() = sp.getString("token", "")!!
        set(v) = sp.edit().putString("token", v).apply()
    val configured get() = server.isNotBlank() && token.isNotBlank()

    fun api() = Api(server, token)

    fun savePosition(id: String, ms: Long) = sp.edit().putLong("pos_$id", ms).apply()
    /**
     * contains tells a saved 0 apart from nothing saved, which returns null.
     */
    fun position(id: String) = if (sp.contains("pos_$id")) sp.getLong("pos_$id", 0) else null
}
