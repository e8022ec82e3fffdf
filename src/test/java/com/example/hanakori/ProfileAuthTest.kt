/*
 * Drives MainActivity through Robolectric against the stub backend, acting only through visible
 * texts and content descriptions. Web sign-in is followed from the URL the app opens, through the
 * stub's redirect, back in as a VIEW intent; TV sign-in is followed through the stub's pairing
 * codes. Each test then compares what the screen and HanakoriViewModel show with the stub's
 * recorded requests and state, so both agree after edits, settings changes and logout. The stub
 * rule runs before the compose rule, and every helper that reads the activity needs launch to have
 * run first.
 */
package com.example.hanakori

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import hanakori.stub.StubServer
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sign-in (web and TV), profile editing, settings and logout, through MainActivity and the stub. */
@RunWith(AndroidJUnit4::class)
class ProfileAuthTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); compose.awaitText("Настройки") }
    /**
     * Only a clickable node with that text counts, so plain text with the same words does not make
     * a second match.
     */
    private fun go(tab: String) = compose.onNode(hasText(tab) and hasClickAction()).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Scrolls first so items below the visible part of a list can be reached.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Fetched anew on each call from the current activity, so it follows a relaunched scenario.
     */
    private fun model(): HanakoriViewModel {
        lateinit var m: HanakoriViewModel
        scenario.onActivity { m = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        return m
    }

    /**
     * Shared sign-in helper: starts the web sign-in from the profile's auth screen (or the settings
     * login), checks the URL the app opened, lets the stub's page answer it and returns the
     * callback link the page redirects to.
     */
    private fun startWebSignIn(viaSettings: Boolean = false): String {
        // Settings leads straight to web sign-in; the profile shows an auth screen with its own VK
        // button.
        if (viaSettings) { go("Настройки"); tap("Войти") } else { go("Профиль"); tap("Войти"); tap("Войти через VK") }
        // Robolectric records the browser intent instead of opening it; this pops the latest one.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString, opened.dataString!!.startsWith("${StubServer.BASE_URL}videos/mobile/auth/start?"))
        // The stub answers as the sign-in page would and yields the app's callback link.
        return StubServer.webSignInRedirect(opened.dataString!!)
    }

    /** Delivers a link as Android hands a VIEW intent to the running singleTask activity. */
    private fun deliver(link: String) {
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        // Lets the app handle the intent before the caller's next step.
        compose.waitForIdle()
    }

    private fun signIn(viaSettings: Boolean = false) {
        deliver(startWebSignIn(viaSettings))
        // Each path confirms with its own text.
        compose.awaitText(if (viaSettings) "Вы вошли как Ханако" else "В сети")
    }

    @Test
    fun webSignInRefusesForgedCallbackAndCompletesWithTheStubUser() {
        launch()
        val link = startWebSignIn()
        deliver(link.replace(Regex("mobile_nonce=[^&]+"), "mobile_nonce=forged"))
        // A bare token with no nonce, which the parser refuses.
        deliver("hanakori://auth/complete?mobile_token=foreign")
        deliver(link)
        compose.awaitText("В сети")
        compose.onNodeWithText("Ханако").assertExists()
        compose.onNodeWithText("Смотрю дунхуа по вечерам.").assertExists()
        compose.onNodeWithText("Войти через VK").assertDoesNotExist()
        // Neither refused link made any claim request reach the stub.
        assertEquals("only the genuine callback is claimed", 1, StubServer.requests("session/claim").size)
    }

    @Test
    fun tvPairingExpiresThenApprovedCodeSignsIn() {
        // With the leanback feature, the same Войти starts TV pairing instead of the browser.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        launch()
        go("Профиль"); tap("Войти")
        compose.awaitText("Ждём подтверждения на телефоне…")
        StubServer.expirePairings()
        compose.awaitText("Срок действия кода истёк. Получите новый.")
        click("Повторить")
        // The retry asks for a new code; single() also checks that only one is pending.
        compose.waitUntil(20_000) { StubServer.pendingPairingCodes().isNotEmpty() }
        val code = StubServer.pendingPairingCodes().single()
        // The screen shows the approve link carrying that code.
        compose.awaitText("approve?code=$code", substring = true)
        assertTrue(StubServer.approvePairing(code))
        compose.awaitText("В сети")
        compose.onNodeWithText("Ханако").assertExists()
    }

    @Test
    fun profileEditsFollowTheStub() {
        launch()
        signIn()
        fun edit(item: String) { compose.onNodeWithContentDescription("Редактировать профиль").performClick(); click(item) }
        fun done(message: String) { compose.awaitText(message); click("Закрыть") }

        edit("Изменить никнейм и описание")
        // The first text field is the nickname, the second the description.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Ханако-сан")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Теперь и аниме.")
        click("Сохранить")
        done("Профиль сохранён")
        compose.onNodeWithText("Ханако-сан").assertExists()
        compose.onNodeWithText("Теперь и аниме.").assertExists()

        val bytes = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val file = File(app.cacheDir, "pick.jpg").apply { writeBytes(bytes) }
        edit("Изменить аватар")
        click("Выбрать изображение")
        scenario.onActivity {
            val request = shadowOf(it).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            // Answers the picker with the cached file, as a gallery would return it.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        done("Аватар обновлён")
        val user = StubServer.state.sessions.values.single().user
        // The upload reaches the stub byte for byte.
        assertArrayEquals(bytes, StubServer.state.uploads.values.single().second)
        assertEquals(user.avatar, model().viewerSession.user?.avatar)

        // Precondition: a cover exists, so its removal is observable.
        assertTrue(model().viewerSession.user!!.coverUrl.isNotBlank())
        edit("Изменить обложку")
        click("Удалить обложку")
        done("Обложка удалена")
        // The stub's user, read before the removal, changed in place.
        assertEquals("", user.coverUrl)
        assertEquals("", model().viewerSession.user?.coverUrl)
    }

    @Test
    fun hiddenDonghuaTabSwitchesCatalogToAnimeAndSurvivesRestart() {
        launch()
        compose.awaitText("Путь меча небесного")
        go("Настройки")
        tap("Показывать дунхуа")
        compose.onNodeWithText("Показывать дунхуа").assertIsOff()
        go("Каталог")
        compose.awaitText("Последний поезд до Сатурна")
        compose.onNode(hasText("Аниме") and isSelectable()).assertIsSelected()
        compose.onAllNodes(hasText("Дунхуа") and isSelectable()).assertCountEquals(0)
        // Relaunching in the same test proves the switch was stored, not just held by the closed
        // activity.
        scenario.close()
        launch()
        compose.awaitText("Последний поезд до Сатурна")
        go("Настройки")
        compose.onNodeWithText("Показывать дунхуа").performScrollTo().assertIsOff()
    }

    @Test
    fun logoutReturnsProfileToGuestCard() {
        launch()
        signIn(viaSettings = true)
        tap("Выйти")
        compose.awaitText("Вы не вошли в аккаунт")
        // Logout ended every stub session.
        assertTrue(StubServer.sessionIds.isEmpty())
        go("Профиль")
        compose.awaitText("Гость")
        compose.onNodeWithText("Войдите, чтобы синхронизировать избранное и прогресс просмотра.").assertExists()
        // Signed in again, with the cookies and token that logout cleared: a favourite reaches the stub.
        signIn()
        deliver("hanakori://title/nefritovaya-luna")
        compose.awaitText("Хроники нефритовой луны")
        compose.onNodeWithContentDescription("Добавить в избранное").performClick()
        // Title 2 must reach the favourites of the only session, proving the new sign-in's
        // credentials work.
        compose.waitUntil(20_000) { 2 in StubServer.favoriteTitleIds(StubServer.sessionIds.single()) }
    }
}
