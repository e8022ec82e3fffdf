package com.example.hanakori

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import hanakori.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Launches MainActivity, with a deep link when given. */
fun startWithLink(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
        // Without a link the intent has no action or data, so the activity opens on its default
        // screen, which the catalogue test relies on. With a link it looks like a system VIEW
        // intent for that URI.
        if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
    },
)

/**
 * Hands a link to the running activity as a new intent, as the system does; the start intent is
 * put back, since the scenario follows only the activity whose intent matches it.
 */
fun ActivityScenario<MainActivity>.deliverLink(link: String) = onActivity {
    val start = it.intent
    // This runs inside onActivity, so onNewIntent is called on the activity's own thread with a
    // fresh VIEW intent for the link.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    it.intent = start
}

/**
 * A 1000dp-tall screen lets more of each page fit at once, so fewer targets need scrolling before
 * a test can find them.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class TitleScreensTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    /**
     * An empty compose rule launches nothing itself. It attaches to whatever activity
     * startWithLink launches inside each test.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Takes the first node that supports scroll-to-node and scrolls it until a node with the text
     * is composed. This assumes the first such node holds the target, and it fails if there is no
     * scrollable node on screen.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The app's web sign-in: start URL -> the outside page's redirect -> back into the app. */
    private fun ActivityScenario<MainActivity>.signIn() {
        compose.awaitText("Подробнее о тайтле") // the title link is handled first
        // This is set inside onActivity, which runs to the end before returning, so it is assigned
        // before the next line reads it.
        lateinit var model: HanakoriViewModel
        // With the activity as owner, the provider returns the activity's existing view model
        // instance rather than a new one.
        onActivity { model = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        // The stub turns the view model's start URL into the outside page's redirect link, which
        // the running activity then receives as a new intent.
        deliverLink(StubServer.webSignInRedirect(model.createMobileAuthStartUrl()))
        // Polls for up to 20 s, letting compose settle on each check, until the session reports
        // authenticated. waitUntil throws if the time runs out.
        compose.waitUntil(20_000) { compose.waitForIdle(); model.viewerSession.authenticated }
    }

    /**
     * Opens the comments of a title whose stub data has two comments, then waits for the input
     * placeholder. The comment counter may be below the fold, so it is scrolled to first.
     */
    private fun openComments() {
        compose.awaitText("Подробнее о тайтле")
        scrollTo("Комментариев: 2")
        click("Комментариев: 2")
        compose.awaitText("Напишите комментарий")
    }

    /**
     * With no link the app opens on the catalogue. Clicking a title must show its stub
     * description, episode count, popularity and alternative name.
     */
    @Test
    fun titleOpenedFromCatalogueShowsStubDetails() {
        startWithLink().use {
            compose.awaitText("Путь меча небесного")
            click("Путь меча небесного")
            compose.awaitText("Юный ученик горной школы находит сломанный меч, который помнит прежнего хозяина.")
            listOf("Эпизоды: 24", "Популярность: 950", "Heavenly Sword Path").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    /**
     * The title's detail section shows its badges. The first node labelled Экшен is clicked, and
     * the catalogue must then show two results with the genre chip. The last catalogue request
     * must carry exactly one genre value, action.
     */
    @Test
    fun badgeOpensCatalogueFilteredByIt() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            compose.awaitText("Подробнее о тайтле")
            scrollTo("Подробнее о тайтле")
            click("Подробнее о тайтле")
            compose.awaitText("О тайтле")
            compose.onAllNodesWithText("Экшен")[0].performClick()
            compose.awaitText("Найдено: 2")
            compose.onNodeWithText("Жанры: Экшен").assertExists()
            assertEquals(listOf("action"), StubServer.requests("catalog").last().query["genre"])
        }
    }

    /**
     * Toggling the favourite button flips its content description. After going back, the Избранное
     * list must report one title, namely this one.
     */
    @Test
    fun favouriteToggleChangesFavouritesList() {
        startWithLink("hanakori://title/nefritovaya-luna").use {
            compose.awaitText("Хроники нефритовой луны")
            compose.onNodeWithContentDescription("Добавить в избранное").performClick()
            compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
            compose.onNodeWithContentDescription("Назад").performClick()
            click("Избранное")
            compose.awaitText("Всего: 1")
            compose.onNodeWithText("Хроники нефритовой луны").assertExists()
        }
    }

    /**
     * After signing in, a posted comment must appear, the counter must go from 2 to 3, and exactly
     * one request must reach the comments endpoint.
     */
    @Test
    fun signedInCommentAppearsAtTheTop() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            it.signIn()
            openComments()
            compose.onNodeWithText("Напишите комментарий").performTextInput("Жду третий сезон")
            click("Отправить")
            compose.awaitText("Жду третий сезон")
            compose.awaitText("Комментариев: 3")
            // Compares node tops in root coordinates: a smaller top is higher on screen, so the
            // new comment must sit above the stub's existing one.
            val top = { text: String -> compose.onNodeWithText(text).getBoundsInRoot().top }
            assertTrue(top("Жду третий сезон") < top("Озвучка отличная."))
            assertEquals(1, StubServer.requests("/comments").size)
        }
    }

    /**
     * Without a session, sending shows the login prompt and nothing reaches the comments endpoint.
     * The prompt's link leads to the VK sign-in button.
     */
    @Test
    fun signedOutCommentAttemptShowsLoginPrompt() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            openComments()
            compose.onNodeWithText("Напишите комментарий").performTextInput("Привет")
            click("Отправить")
            compose.awaitText("Войдите в аккаунт, чтобы продолжить")
            click("Войдите, чтобы оставлять комментарии")
            compose.awaitText("Войти через VK")
            assertTrue(StubServer.requests("/comments").isEmpty())
        }
    }
}
