/*
 * Robolectric Compose tests for a title's episode list, reached from the title page through Все
 * эпизоды after a deep-link start. They check that season, dubbing and source switches change how
 * many episodes are listed, and that a watched mark is still shown after relaunch. They also check
 * that opening an episode makes the player fetch it from the stub backend. Counts are read from
 * the Эпизодов в списке label that count waits for.
 */
package com.example.hanakori

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import hanakori.stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class WatchListTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun count(n: Int) = compose.awaitText("Эпизодов в списке: $n")

    /** The title's watch list, reached from its page; [n] episodes listed at first. */
    private fun openWatchList(n: Int) {
        compose.awaitText("Все эпизоды")
        click("Все эпизоды")
        count(n)
    }

    /** Each switch is made from a state where it changes the count, as stubs/data says. */
    @Test
    fun seasonAndDubbingSwitchChangeEpisodes() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            openWatchList(3) // season 1, Студия Эхо
            // Season 2 lists 2 episodes, among them Возвращение в горы. Back on season 1, which
            // lists 3, picking the subtitle dubbing leaves 2.
            click("Сезон 2"); count(2)
            compose.onNodeWithText("Возвращение в горы").assertExists()
            click("Сезон 1"); count(3)
            click("Субтитры"); count(2)
        }
    }

    @Test
    fun sourceKodikSeasonAndDubbingSwitchChangeEpisodes() {
        startWithLink("hanakori://title/poezd-do-saturna").use {
            openWatchList(2)
            // Switching this title to the Kodik source lists 3 episodes instead of 2.
            click("Kodik"); count(3)
            // A second title link goes to the running activity, as when a link is opened while the
            // app is already up.
            it.deliverLink("hanakori://title/letayushchie-koty")
            openWatchList(3) // kodik only: season 1, Рассвет
            click("Сезон 2"); count(2)
            click("Сезон 1"); count(3)
            click("Северный ветер"); count(2)
        }
    }

    @Test
    fun watchedMarkSurvivesRestart() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            openWatchList(3)
            // Index 1 is the second card's button, so Серия 2 is the episode marked, which the
            // relaunch then checks.
            compose.onAllNodesWithContentDescription("Отметить просмотренным")[1].performClick()
            compose.awaitText("Просмотрено")
        }
        // A second launch in the same test, so the mark can only come from what the app kept, not
        // from the closed activity's screen.
        startWithLink("hanakori://title/nebesnyj-mech").use {
            openWatchList(3)
            compose.awaitText("Просмотрено")
            compose.onNode(hasText("Серия 2") and hasText("Просмотрено")).assertExists()
            // Only the last card carries the list's bottom margin.
            val gap = compose.onNodeWithText("Серия 3").getBoundsInRoot().top - compose.onNodeWithText("Серия 2").getBoundsInRoot().bottom
            // Cards 2 and 3 must be less than 16 dp apart, which holds only if that margin is not
            // on every card.
            assertTrue("gap $gap", gap < 16.dp)
        }
    }

    @Test
    fun openingEpisodeNavigatesToPlayerWithItsId() {
        startWithLink("hanakori://title/nebesnyj-mech").use {
            openWatchList(3)
            click("Серия 3")
            // In the stub data, episode 3 of this title has id 103, so opening it must make the
            // player request that episode within 20 s.
            compose.waitUntil(20_000) { StubServer.requests("mobile/episodes/103").isNotEmpty() }
        }
    }
}
