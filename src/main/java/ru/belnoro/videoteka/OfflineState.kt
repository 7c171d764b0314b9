/*
 * Records where a video's phone copy stands: none, being copied, or ready with its file.
 */
package ru.belnoro.videoteka

import java.io.File

sealed class OfflineState {
    object None : OfflineState()
    object Loading : OfflineState()
    data class Ready(val file: File) : OfflineState()
}
