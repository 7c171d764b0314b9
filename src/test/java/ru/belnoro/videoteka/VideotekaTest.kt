/*
 * Runs the app under Robolectric against a MockWebServer. The dispatcher answers 401 to requests
 * without the bearer key, otherwise answers from the answers map or with an empty JSON object, and
 * delays file bodies by a second. Helpers pump the main looper until a condition holds, read and
 * acknowledge the model's message, and list the non-GET requests sent. Start is a manual run
 * driven by system properties.
 */
package ru.belnoro.videoteka

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Builds MainActivity as if text were shared to it and runs it through setup, so onCreate sends
 * the text.
 */
private fun share(text: String) =
    buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)).setup().get()

/** Tests against a local server that wants the key and answers by "METHOD /path". */
@RunWith(RobolectricTestRunner::class)
class VideotekaTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val server = MockWebServer()
    private val prefs by lazy { Prefs(app) }
    private val vm by lazy { LibraryViewModel(app) }
    // This is the same path Offline uses for the finished copy of id a.
    private val copy by lazy { File(app.filesDir, "videos/a.mp4").apply { parentFile!!.mkdirs() } }
    // a and c are ready, c is watched and b is queued, and the filter test depends on this mix.
    private val answers = mutableMapOf(
        "GET /api/videos" to (200 to """{"videos":[{"id":"a","url":"u","status":"ready"},{"id":"b","url":"u","status":"queued"},
            {"id":"c","url":"u","status":"ready","watched":true}]}"""),
        "GET /api/stats" to (200 to """{"used_bytes":1,"limit_bytes":2}"""),
    )

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (code, body) = if (request.getHeader("Authorization") != "Bearer key") 401 to ""
                    else answers["${request.method} ${request.path}"] ?: (200 to "{}")
                // File bodies arrive a second late, so a download is still Loading when the test
                // checks right after starting it.
                return MockResponse().setResponseCode(code).setBody(body).setBodyDelay(if ("file" in request.path!!) 1L else 0, SECONDS)
            }
        }
        // These are set before the lazy vm and any activity read them.
        prefs.server = server.url("/").toString()
        prefs.token = "key"
    }

    @After fun stop() = server.shutdown()

    // Runs up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds. It
    // does not fail by itself; the assertion that follows does.
    private fun settle(done: () -> Boolean) = repeat(100) { if (!done()) shadowOf(getMainLooper()).idle().also { Thread.sleep(50) } }

    // Waits for the model's message, returns it, and acknowledges it with messageShown.
    private fun said(model: LibraryViewModel = vm) =
        settle { model.messages.value != null }.let { model.messages.value }.also { model.messageShown() }

    // takeRequest returns null after a second with no request, which ends the sequence. GETs are
    // dropped, and the rest are listed as method, path and body.
    private fun sent() = generateSequence { server.takeRequest(1, SECONDS) }.filter { it.method != "GET" }
        .map { "${it.method} ${it.path} ${it.body.readUtf8()}" }.toList()

    // Returns the first video of a synchronous refresh, which is a from the answers map.
    private fun videoA() = runBlocking { vm.refresh() }.let { vm.state.value.videos[0] }

    @Test fun libraryFilterAndErrorBesideTheList() {
        copy.writeText("x")
        videoA()
        assertEquals(Stats(1, 2), vm.state.value.stats)
        // With a's copy on disk, ALL gives abc, UNWATCHED drops watched c to give ab, and OFFLINE
        // keeps only a.
        assertEquals(listOf("abc", "ab", "a"), Filter.entries.map { vm.setFilter(it); vm.state.value.filtered.joinToString("") { it.id } })
        answers["GET /api/videos"] = 500 to ""
        runBlocking { vm.refresh() }
        // A failed refresh sets the error text but keeps the three videos already loaded.
        assertEquals("Ошибка сервера (500)" to 3, vm.state.value.let { it.error to it.videos.size })
    }

    @Test fun sharedTextSendsItsLinkOnly() {
        answers["POST /api/videos"] = 200 to """{"id":"n","url":"u","status":"queued"}"""
        // The trailing period is not part of the posted link, and the text without a link makes no
        // request.
        val said = listOf("Смотри: https://e/n.", "нет").map { said(ViewModelProvider(share(it))[LibraryViewModel::class.java]) }
        assertEquals(listOf("Принято, видео качается на сервер", "В тексте нет ссылки"), said)
        assertEquals(listOf("POST /api/videos {\"url\":\"https:\\/\\/e\\/n\"}"), sent())
    }

    @Test fun retryPinDeleteAndWatched() {
        val a = videoA()
        copy.writeText("x")
        // Deleting from the server also removes the phone copy, hence the final false.
        val said = listOf(vm::retry, vm::togglePinned, vm::deleteFromServer).map { it(a); said() } + copy.exists()
        assertEquals(listOf("Поставлено в очередь заново", "Закреплено — не удалится при очистке места", "Удалено с сервера", false), said)
        vm.toggleWatched(a)
        // Marking a video watched sends position_ms 0 along with the flag.
        assertEquals(listOf("POST /api/videos/a/retry ", "PATCH /api/videos/a {\"pinned\":true}", "DELETE /api/videos/a ",
            "PATCH /api/videos/a {\"position_ms\":0,\"watched\":true}"), sent())
    }

    @Test fun keepOnThePhoneThenRemove() {
        answers["GET /api/videos/a/file"] = 200 to "видео"
        vm.downloadToPhone(videoA())
        // This is checked right after start, before the delayed body arrives.
        assertEquals(OfflineState.Loading, vm.offline.state("a"))
        settle { vm.offline.state("a") != OfflineState.Loading }
        assertEquals("видео", copy.readText())
        vm.removeFromPhone(videoA())
        assertEquals(OfflineState.None, vm.offline.state("a"))
    }

    @Test fun testConnectionGivesTheErrorText() {
        fun check(key: String = "key") = runBlocking { vm.testConnection(server.url("/").toString(), key) }
        assertEquals("Неверный ключ доступа", check("wrong"))
        assertEquals(null, check())
        server.shutdown()
        // After shutdown only the prefix before the colon is compared, since the rest carries the
        // connection error's own message.
        assertEquals("Нет связи с сервером", check()!!.substringBefore(":"))
    }

    @Test fun playerStartsAtTheSavedPositionAndKeepsTheNewOne() {
        prefs.savePosition("a", 5)
        val player = buildActivity(PlayerActivity::class.java, Intent().putExtra("id", "a"))
        // setup runs onCreate, which seeks to the saved 5 because no position extra was given.
        assertEquals(5, player.setup().get().video.currentPosition)
        player.get().video.seekTo(7)
        player.pause()
        // Idling runs the coroutine that onPause launched on the main scope, so the PATCH reaches
        // the server.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("PATCH /api/videos/a {\"position_ms\":7}"), sent())
        assertEquals(7L, prefs.position("a"))
    }
}

/** The README's start: stores the settings, shares a text, prints the screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        // Server, token and share come from system properties. Without a server property, the
        // stored settings are used.
        System.getProperty("server")?.let { Prefs(RuntimeEnvironment.getApplication()).apply { server = it; token = System.getProperty("token") } }
        val screen = System.getProperty("share")?.let(::share) ?: buildActivity(MainActivity::class.java).setup().get()
        // Gives about three seconds of looper time for loading and polling.
        repeat(30) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(100) } }
        // Reaches the Compose root inside the content view and prints the text of every merged
        // semantics node.
        val compose = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
        compose.semanticsOwner.getAllSemanticsNodes(true).forEach { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString()) } }
    }
}
