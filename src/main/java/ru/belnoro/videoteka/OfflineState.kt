package ru.belnoro.videoteka

import java.io.File

/** A video's copy on the phone. */
sealed class OfflineState {
    object None : OfflineState()
    object Loading : OfflineState()
    data class Ready(val file: File) : OfflineState()
}
