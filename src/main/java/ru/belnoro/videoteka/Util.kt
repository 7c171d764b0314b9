/*
 * Supplies the app's dark Material 3 theme, built from four shared brand colors, plus stateless
 * helpers that format file sizes and durations and pull a link out of free text.
 */
package ru.belnoro.videoteka

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.util.Locale

val Navy = Color(0xFF19194C)
val Blue = Color(0xFF182D8D)
val Copper = Color(0xFFBE9176)
val GreyBlue = Color(0xFF7A899A)

private val Scheme = darkColorScheme(
    primary = Copper,
    onPrimary = Navy,
    secondary = GreyBlue,
    onSecondary = Color.White,
    tertiary = Blue,
    background = Navy,
    onBackground = Color.White,
    surface = Navy,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF26265F),
    onSurfaceVariant = Color(0xFFB7C0CC),
    error = Color(0xFFFF9E8F),
    outline = GreyBlue,
    surfaceContainerLowest = Color(0xFF141440),
    surfaceContainer = Color(0xFF202058),
    surfaceContainerHigh = Color(0xFF26265F),
    surfaceContainerHighest = Color(0xFF2D2D68),
    surfaceContainerLow = Color(0xFF1C1C52),
)

@Composable
fun VideotekaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}

/**
 * Switches to gigabytes at exactly 1 GiB with one decimal, else whole megabytes; 1610612736 bytes
 * gives "1,5 ГБ", since the Russian locale uses a comma.
 */
fun fmtSize(bytes: Long): String =
    if (bytes >= 1024L * 1024 * 1024) String.format(Locale("ru"), "%.1f ГБ", bytes / 1024.0 / 1024 / 1024)
    else String.format(Locale("ru"), "%.0f МБ", bytes / 1024.0 / 1024)

/**
 * Hours show only when nonzero: 3725 gives 1:02:05, while 125 gives 2:05.
 */
fun fmtDuration(sec: Int): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

private val urlRegex = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

/**
 * Вытащить первый URL из произвольного текста.
 * Срезает хвостовую пунктуацию.
 */
fun extractUrl(text: String?): String? =
    urlRegex.find(text ?: return null)?.value?.trimEnd(')', '.', ',', ';', '!', '?', '»')
