/*
 * Holds one video's download status, metadata and playback state.
 */
package ru.belnoro.videoteka

data class Video(
    val id: String,
    val url: String,
    val status: String,
    val progress: Double,
    val title: String?,
    val uploader: String?,
    val source: String?,
    val durationSec: Int?,
    val fileSize: Long?,
    val error: String?,
    val positionMs: Long,
    val watched: Boolean,
    val pinned: Boolean,
    val hasThumb: Boolean,
    val queuePosition: Int?,
) {
    /**
     * Falls back to the URL when no title is known; status "ready" alone marks readiness.
     */
    val displayTitle: String get() = title ?: url
    val isReady: Boolean get() = status == "ready"
}
