/*
 * Holds the library screen's state in one StateFlow and one-shot user messages in another, which
 * the UI clears with messageShown after showing them. Server actions go through prefs.api(), and
 * refresh then rebuilds the video list, stats and per-video offline states in a single state
 * update. The UI paces repeated refreshes with pollDelayMs.
 */
package ru.belnoro.videoteka

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Property initializers run in order, so prefs must be declared before offline, which takes
     * it.
     */
    val prefs = Prefs(app)
    val offline = Offline(app, prefs)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = _messages.asStateFlow()
    /**
     * Being a StateFlow, messages does not emit the same text twice in a row unless it is cleared
     * here in between.
     */
    fun messageShown() { _messages.value = null }
    fun say(text: String) { _messages.value = text }

    /** How long to wait before the next auto-poll: short while something is
     *  actually moving (a download running, a copy being saved to the phone),
     *  long while everything is settled. */
    fun pollDelayMs(): Long {
        val s = _state.value
        val moving = s.videos.any { it.status == "queued" || it.status == "downloading" } ||
            s.offline.values.any { it is OfflineState.Loading }
        // One video "queued" or "downloading" gives 3000; all settled with nothing Loading gives
        // 30000.
        return if (moving) 3_000L else 30_000L
    }

    /** Pull the library, stats and offline states together; failures end up in the state's error. */
    suspend fun refresh() {
        // When not configured, state is left untouched, so loaded stays as it was.
        if (!prefs.configured) return
        _state.update { it.copy(loading = true) }
        try {
            val api = prefs.api()
            val videos = api.list()
            // A stats failure alone does not fail the refresh; the previous stats are kept below.
            val stats = runCatching { api.stats() }.getOrNull()
            val offlineStates = withContext(Dispatchers.IO) {
                // Keys are exactly the current video ids, so entries for videos gone from the list
                // drop out.
                videos.associate { it.id to offline.state(it.id) }
            }
            _state.update {
                it.copy(
                    videos = videos,
                    offline = offlineStates,
                    stats = stats ?: it.stats,
                    loading = false,
                    loaded = true,
                    error = null,
                )
            }
        } catch (e: Exception) {
            // Videos, offline and stats keep their previous values on failure.
            _state.update { it.copy(loading = false, loaded = true, error = e.message) }
        }
    }

    fun refreshNow() = viewModelScope.launch { refresh() }

    fun setFilter(f: Filter) = _state.update { it.copy(filter = f) }

    fun add(url: String) = viewModelScope.launch {
        try {
            val v = prefs.api().add(url)
            say(if (v.status == "ready") "Это видео уже есть в библиотеке" else "Принято, видео качается на сервер")
            refresh()
        } catch (e: Exception) {
            say(e.message ?: "Не получилось добавить ссылку")
        }
    }

    fun retry(v: Video) = action("Поставлено в очередь заново") { prefs.api().retry(v.id) }

    fun deleteFromServer(v: Video) = action("Удалено с сервера") {
        prefs.api().delete(v.id)
        offline.remove(v.id)
    }

    fun togglePinned(v: Video) =
        action(if (v.pinned) "Откреплено" else "Закреплено — не удалится при очистке места") {
            prefs.api().patch(v.id, pinned = !v.pinned)
        }

    fun toggleWatched(v: Video) = action(null) {
        // Marking as watched resets the position to 0 on the server and locally; unmarking sends
        // no position.
        prefs.api().patch(v.id, positionMs = if (v.watched) null else 0L, watched = !v.watched)
        if (!v.watched) prefs.savePosition(v.id, 0L)
    }

    fun downloadToPhone(v: Video) {
        offline.start(prefs.api(), v)
        say("Скачиваю на телефон — следите в шторке уведомлений")
        refreshNow()
    }

    fun removeFromPhone(v: Video) {
        offline.remove(v.id)
        say("Копия на телефоне удалена")
        refreshNow()
    }

    /**
     * The done text appears and refresh runs only if block succeeds; otherwise only the exception
     * message is shown.
     */
    private fun action(done: String?, block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
            done?.let(::say)
            refresh()
        } catch (e: Exception) {
            say(e.message ?: "Ошибка")
        }
    }

    /** Try credentials entered in settings; returns error text or null on success. */
    suspend fun testConnection(server: String, token: String): String? = try {
        // Uses a fresh Api so values not yet saved can be tested, with stats as the probe call.
        Api(server, token).stats()
        null
    } catch (e: Exception) {
        e.message ?: "Не удалось подключиться"
    }
}
