/*
 * Hosts the Compose UI for the video library. The activity builds one LibraryViewModel, asks for
 * notification permission on newer Android, forwards a shared link once, and hands the model to
 * App. App switches between the Settings form and the Library screen and shows the model's
 * messages as snackbars. Library polls the model in a loop and renders its state. Each VideoRow
 * fetches its own thumbnail and sends row actions back to the model, so all screens read and write
 * through the same model and its prefs.
 */
package ru.belnoro.videoteka

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same model instance after a configuration change, so the
        // library state survives a rotation.
        val vm = ViewModelProvider(this)[LibraryViewModel::class.java]
        // The notification permission exists only from API 33, and copies to the phone post
        // progress notifications.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(POST_NOTIFICATIONS) != PERMISSION_GRANTED) {
            requestPermissions(arrayOf(POST_NOTIFICATIONS), 1)
        }
        // This runs only on first creation, because a recreated activity has a saved state and
        // must not send the shared link a second time.
        if (savedInstanceState == null && intent.action == Intent.ACTION_SEND) vm.send(intent.getStringExtra(Intent.EXTRA_TEXT))
        setContent { VideotekaTheme { App(vm) } }
    }
}

/** Takes the link out of the text and adds it; text with no link sends nothing. */
fun LibraryViewModel.send(text: String?) = extractUrl(text)?.let(::add) ?: say("В тексте нет ссылки")

@Composable
fun App(vm: LibraryViewModel) {
    // The app opens on settings while the server or token is still blank.
    var settings by remember { mutableStateOf(!vm.prefs.configured) }
    val message by vm.messages.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever the message changes. showSnackbar suspends until the bar is
    // dismissed, and only then is messageShown called.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.messageShown()
        }
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(Modifier.padding(pad)) {
            if (settings) Settings(vm) { settings = false } else Library(vm) { settings = true }
        }
    }
}

@Composable
fun Settings(vm: LibraryViewModel, done: () -> Unit) {
    var server by remember { mutableStateOf(vm.prefs.server) }
    var token by remember { mutableStateOf(vm.prefs.token) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    OutlinedTextField(server, { server = it }, label = { Text("Адрес сервера") })
    OutlinedTextField(token, { token = it }, label = { Text("Ключ доступа") })
    // The values are stored only after testConnection returns null. Otherwise its error text stays
    // under the fields and nothing is saved.
    Button({
        scope.launch {
            error = vm.testConnection(server, token)
            if (error == null) {
                vm.prefs.server = server
                vm.prefs.token = token
                done()
            }
        }
    }) { Text("Сохранить") }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
fun Library(vm: LibraryViewModel, openSettings: () -> Unit) {
    val s by vm.state.collectAsState()
    var text by remember { mutableStateOf("") }
    // Polling lasts as long as Library is composed. Leaving for settings cancels the effect and
    // stops the loop, and coming back starts it again with an immediate refresh.
    LaunchedEffect(Unit) {
        while (true) {
            vm.refresh()
            delay(vm.pollDelayMs())
        }
    }
    Row {
        // The text stays empty until the first stats arrive.
        Text(s.stats?.let { "${fmtSize(it.usedBytes)} из ${fmtSize(it.limitBytes)}" } ?: "", Modifier.weight(1f))
        TextButton({ vm.refreshNow() }) { Text("Обновить") }
        TextButton(openSettings) { Text("Настройки") }
    }
    s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Ссылка на видео") })
        // The field is cleared whatever send does, even when no link was found.
        Button({ vm.send(text).also { text = "" } }) { Text("Отправить") }
    }
    Row {
        Filter.entries.forEach {
            // Labels are picked by ordinal, so this list must keep the order and count of
            // Filter.entries.
            FilterChip(s.filter == it, { vm.setFilter(it) }, { Text(listOf("Все", "Непросмотренные", "На телефоне")[it.ordinal]) })
        }
    }
    LazyColumn {
        // Keying by id keeps each row's thumbnail state with its video when the list is filtered
        // or reordered.
        items(s.filtered, key = { it.id }) { VideoRow(vm, it, s.offline[it.id]) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VideoRow(vm: LibraryViewModel, v: Video, copy: OfflineState?) {
    val context = LocalContext.current
    // The thumbnail loads once per value of hasThumb, off the main thread. Any exception,
    // including an undecodable body, leaves null and the row shows no image.
    val thumb by produceState<ImageBitmap?>(null, v.hasThumb) {
        if (v.hasThumb) value = withContext(Dispatchers.IO) {
            runCatching {
                Api.client.newCall(Request.Builder().url(vm.prefs.api().thumbUrl(v.id)).build()).execute()
                    .use { BitmapFactory.decodeStream(it.body!!.byteStream()).asImageBitmap() }
            }.getOrNull()
        }
    }
    // Only ready videos open the player. It gets the id and the server position, though a position
    // saved on the phone takes precedence there.
    Row(Modifier.clickable(v.isReady) {
        context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("id", v.id).putExtra("position", v.positionMs))
    }) {
        thumb?.let { Image(it, null, Modifier.size(96.dp, 54.dp)) }
        Column {
            Text(v.displayTitle)
            // Any status other than the three known ones is shown as an error. Progress is
            // truncated by toInt, so 42.9 shows as 42%.
            val status = when (v.status) {
                "queued" -> "в очереди: ${v.queuePosition ?: "…"}"
                "downloading" -> "качается: ${v.progress.toInt()}%"
                "ready" -> "готово"
                else -> "ошибка: ${v.error}"
            }
            // Absent parts are null and are dropped by filterNotNull. The uploader replaces the
            // source when present.
            val marks = listOf(
                status, v.uploader ?: v.source, v.durationSec?.let(::fmtDuration), v.fileSize?.let(::fmtSize),
                "просмотрено".takeIf { v.watched }, "закреплено".takeIf { v.pinned },
                "на телефоне".takeIf { copy is OfflineState.Ready }, "копируется".takeIf { copy == OfflineState.Loading },
            )
            Text(marks.filterNotNull().joinToString(" · "))
            FlowRow {
                if (v.status == "error") TextButton({ vm.retry(v) }) { Text("Повторить") }
                TextButton({ vm.deleteFromServer(v) }) { Text("Удалить") }
                TextButton({ vm.togglePinned(v) }) { Text(if (v.pinned) "Открепить" else "Закрепить") }
                TextButton({ vm.toggleWatched(v) }) { Text(if (v.watched) "Не просмотрено" else "Просмотрено") }
                // A copy on the phone can be removed. Otherwise a ready video can be copied,
                // unless a copy is already in progress.
                if (copy is OfflineState.Ready) TextButton({ vm.removeFromPhone(v) }) { Text("Убрать с телефона") }
                else if (v.isReady && copy != OfflineState.Loading) TextButton({ vm.downloadToPhone(v) }) { Text("На телефон") }
            }
        }
    }
}
