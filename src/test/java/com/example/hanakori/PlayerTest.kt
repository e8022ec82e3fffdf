package com.example.hanakori

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import hanakori.stub.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The player through MainActivity and the stub. ExoPlayer's clock is Robolectric's system clock,
 * which stands still until a test lets it run (playUntil), so playback moves only when asked.
 */
@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: HanakoriViewModel

    private fun launch(link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { model = ViewModelProvider(it)[HanakoriViewModel::class.java] }
    }

    /** Hands a link to the running activity as a new ACTION_VIEW intent. */
    private fun deliver(link: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * The app's web sign-in: its start URL, the sign-in page's redirect, the link back into the app.
     * Called once the player shows, so the session the app asked for at start has already come.
     */
    private fun signIn() {
        deliver(StubServer.webSignInRedirect(model.createMobileAuthStartUrl()))
        await { model.viewerSession.authenticated }
    }

    // Idling lets the main looper run the app's callbacks (network results, ExoPlayer events).
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }
    private fun media(path: String) = StubServer.requests("/media/video/$path")
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    // The back key: the player's controls hide by themselves once it plays, and its back button with them.
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun orientation(): Int { var o = 0; scenario.onActivity { o = it.requestedOrientation }; return o }

    /** Lets the system clock, and with it playback, run in half-second steps until [done]. */
    private fun playUntil(done: () -> Boolean) = await {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    @Test
    fun openingAnEpisodePlaysTheChosenQualityFromTheStub() {
        launch("hanakori://episode/101")
        await { media("101/").isNotEmpty() }
        assertEquals("anime-portal.example/media/video/101/1080.mp4", media("101/").first().let { it.host + it.path })
        click("Качество: 1080p")
        click("360p")
        await { media("101/360.mp4").isNotEmpty() }
        assertEquals(360, model.preferredQualityHeight())
    }

    @Test
    fun aFailingQualitySwitchesToTheNearestOtherOneAndNeverBack() {
        StubServer.failQuality(102, 1080)
        StubServer.failQuality(102, 720)
        launch("hanakori://episode/102")
        // 720 fails too: its nearest would be 1080 again, which already failed, so 360 comes next.
        playUntil { media("102/360.mp4").isNotEmpty() }
        assertEquals(listOf("1080", "720", "360"), media("102/").map { it.path.substringAfterLast('/').substringBefore('.') }.distinct())
    }

    @Test
    fun theOnlyQualityFailingRefreshesTheSourcesOnceThenShowsTheError() {
        StubServer.failQuality(501, 480)
        launch("hanakori://episode/501")
        playUntil { compose.onAllNodes(hasText("Не удалось воспроизвести видео", true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(listOf("true")), StubServer.requests("/videos/watch/501/sources").map { it.query["force"] })
        assertTrue(media("501/480.mp4").size > 1)
    }

    @Test
    fun leavingSavesThePositionLocallyAndSignedInToTheStubWithRisingRevisions() {
        launch("hanakori://episode/501")
        compose.awaitText("0:00 / 0:02")
        signIn()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        back()
        val saves = { StubServer.requests("/episodes/501/progress").map { it.body } }
        await { saves().size == 1 }
        val saved = model.progressFor("zvezdnyj-alhimik")!!
        assertEquals(501, saved.episodeId)
        assertTrue(saved.positionMs in 1000L..1999L)
        assertTrue(saves()[0], "\"seconds\":${saved.positionMs / 1000.0}" in saves()[0])
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation())
        // Again from the watch list, resuming where it stopped.
        compose.awaitText("Серия 1")
        click("Серия 1")
        compose.awaitText("0:01 / 0:02")
        back()
        await { saves().size == 2 }
        assertEquals(listOf("1", "2"), saves().map { Regex("\"revision\":(\\d+)").find(it)!!.groupValues[1] })
    }

    @Test
    fun nextEpisodeOpensTheFollowingIdAndTheEndOfAnEpisodeToo() {
        launch("hanakori://episode/103")
        compose.awaitText("Следующий")
        click("Следующий")
        await { model.playerEpisodeId == 106 && media("106/").isNotEmpty() }
        playUntil { model.playerEpisodeId == 107 }
        await { media("107/").isNotEmpty() }
        // Leaving saves the episode switched to, not the one the player was opened with (at 0).
        back()
        await { orientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        compose.waitForIdle()
        assertEquals(107, model.progressFor("nebesnyj-mech")!!.episodeId)
    }

    @Test
    fun savingAFrameNeedsSignInAndThenReachesTheStubAndShowsItsMessage() {
        launch("hanakori://episode/501")
        compose.awaitText("Кадр: нужен вход")
        click("Кадр: нужен вход")
        compose.awaitText("Войдите, чтобы сохранять кадры")
        signIn()
        click("Кадр")
        await { StubServer.requests("/episodes/501/screenshots").isNotEmpty() }
        assertTrue(StubServer.requests("/screenshots").size == 1)
        val queued = "\"image_data\":\"\"" in StubServer.requests("/screenshots")[0].body
        compose.awaitText(if (queued) "Кадр поставлен в очередь на сохранение" else "Кадр сохранён")
    }

    @Test
    fun aProcessingEpisodeShowsItsPaneAndPlaysOnceTheStubHasItsSources() {
        StubServer.setProcessing(202, 4)
        launch("hanakori://episode/202")
        compose.awaitText("Эпизод готовится")
        val polls = { StubServer.requests("/videos/watch/202/sources").size }
        await { polls() == 1 }
        playUntil { polls() == 2 }
        click("Проверить сейчас")
        await { media("202/720.mp4").isNotEmpty() }
    }
}
