/*
 * An immutable snapshot of the library screen, which Library collects from the model and reads for
 * the filtered list, stats and error.
 */
package ru.belnoro.videoteka

data class UiState(
    val videos: List<Video> = emptyList(),
    val offline: Map<String, OfflineState> = emptyMap(),
    val stats: Stats? = null,
    val filter: Filter = Filter.ALL,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
) {
    /**
     * The list is computed on every read from filter. OFFLINE keeps only videos whose offline
     * entry is Ready, so a missing entry counts as not on the phone.
     */
    val filtered: List<Video> get() = when (filter) {
        Filter.ALL -> videos
        Filter.UNWATCHED -> videos.filter { !it.watched }
        Filter.OFFLINE -> videos.filter { offline[it.id] is OfflineState.Ready }
    }
}
