/*
 * Compose UI tests that drive MainActivity on a wide screen against the stub, checking the
 * catalogue grid, kind switching, search, the filter sheet with sort, and favourites. The helpers
 * wait up to 20 seconds for text to appear or vanish before acting or asserting. Titles are
 * matched by their visible names, so these lists must match the stub's catalogue.
 */
package com.example.hanakori

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import hanakori.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Catalogue, search, filter sheet and favourites, driven through MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h1400dp")
class CatalogScreenTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The five titles shown for the default kind; grid() waits until each is on screen.
     */
    private val donghua = listOf("Путь меча небесного", "Хроники нефритовой луны", "Пламя горного клана", "Тайна девяти драконов", "Звёздный алхимик")
    private val anime = listOf("Школа летающих котов", "Последний поезд до Сатурна", "Лунный кузнец", "Меч и сакура", "Дракон из соседнего дома")

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(ok: () -> Boolean) = compose.waitUntil(20_000, ok)
    private fun grid(titles: List<String>) = await { titles.all(::shown) }
    /**
     * Waits until every listed title is gone, so a stale grid left on screen fails the test.
     */
    private fun none(titles: List<String>) = await { titles.none(::shown) }
    private fun click(text: String) {
        compose.awaitText(text)
        compose.onNodeWithText(text).performClick()
    }
    private fun clickDesc(desc: String) {
        await { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(desc).performClick()
    }
    /** Grid position of a card: rows first, then columns. */
    private fun pos(text: String) = compose.onNodeWithText(text).getBoundsInRoot().let { it.top.value * 1e4f + it.left.value }
    /**
     * Counts catalogue requests the stub saw for one kind, to tell a cached list from a fresh
     * fetch.
     */
    private fun kindRequests(kind: String) = StubServer.requests("catalog").count { it.query["kind"] == listOf(kind) }

    @Test
    fun gridListsChosenKindAndSwitchingKindListsTheOtherFromCache() {
        grid(donghua)
        assertTrue(anime.none(::shown))
        compose.awaitText("Найдено: 5")
        click("Аниме")
        grid(anime)
        none(donghua)
        // Counted before switching back, so an equal count afterwards shows the list came from the
        // cache.
        val donghuaRequests = kindRequests("donghua")
        click("Дунхуа")
        grid(donghua)
        none(anime)
        // Back within the three-minute cache: the list is shown again without a new request.
        assertEquals(donghuaRequests, kindRequests("donghua"))
    }

    @Test
    fun searchNarrowsGridAndClearingRestoresIt() {
        grid(donghua)
        clickDesc("Открыть поиск")
        compose.awaitText("Поиск по каталогу")
        // The search field is the only node with a set-text action on screen.
        compose.onNode(hasSetTextAction()).performTextInput("нефрит")
        click("Найти")
        // Waiting on the count rather than one name makes sure the other four cards are gone.
        await { donghua.count(::shown) == 1 }
        assertTrue(shown("Хроники нефритовой луны"))
        compose.awaitText("Найдено: 1")
        clickDesc("Очистить поиск")
        grid(donghua)
    }

    @Test
    fun filterAndSortFromSheetChangeGridAndRemovingTheChipRestoresIt() {
        grid(donghua)
        // pos scores rows before columns: a card at top 100 and left 50 scores 100 * 10,000 + 50 =
        // 1,000,050.
        assertTrue(pos("Хроники нефритовой луны") < pos("Звёздный алхимик"))
        click("Фильтры")
        click("Жанры")
        click("Фэнтези")
        // Goes back from the genre list to the sheet's main page, where sort is chosen; the apply
        // label then reads (1).
        clickDesc("Назад к фильтрам")
        click("Сортировка")
        click("По названию")
        click("Применить (1)")
        compose.awaitText("Жанры: Фэнтези")
        // The genre filter drops one title, leaving four, and the sort by name reorders them.
        none(listOf("Пламя горного клана"))
        compose.awaitText("Найдено: 4")
        assertTrue(pos("Звёздный алхимик") < pos("Путь меча небесного"))
        assertTrue(pos("Тайна девяти драконов") < pos("Хроники нефритовой луны"))
        // Clicking the chip removes the filter, bringing back all five titles.
        click("Жанры: Фэнтези")
        grid(donghua)
        none(listOf("Жанры: Фэнтези"))
        compose.awaitText("Найдено: 5")
    }

    @Test
    fun openedCardsTitlePageFavouriteAppearsInFavouritesGrid() {
        click("Путь меча небесного")
        // A substring match, since the description text is longer.
        compose.awaitText("Юный ученик горной школы", substring = true)
        clickDesc("Добавить в избранное")
        // After going back, the favourites tab lists the one title just added.
        clickDesc("Назад")
        click("Избранное")
        compose.awaitText("Всего: 1")
        compose.onNodeWithText("Путь меча небесного").assertExists()
    }

    @Test
    fun emptyFavouritesPaneLeadsToCatalogue() {
        grid(donghua)
        click("Избранное")
        compose.awaitText("В избранном пока пусто")
        none(donghua)
        // The sibling match picks the button in the empty state rather than any other node with
        // the same text.
        compose.onNode(hasText("Каталог") and hasAnySibling(hasText("В избранном пока пусто"))).performClick()
        grid(donghua)
        none(listOf("В избранном пока пусто"))
    }
}
