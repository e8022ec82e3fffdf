/*
 * Plain JUnit tests of two pure catalogue rules: the request cache key and which filter groups the
 * sheet shows.
 */
package com.example.hanakori

import com.example.hanakori.data.FilterGroup as G
import com.example.hanakori.data.FilterOption as O
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The catalogue's cache key and filter sheet rules (CatalogRequestCache.kt, CatalogFilterRules.kt). */
class CatalogRulesTest {
    @Test
    fun cacheKeyIgnoresOrderAndBlankValues() {
        // Trimmed search text, value order, key order and dropped blank values make both calls
        // equal, while a different year changes the key.
        val key = buildCatalogRequestCacheKey("anime", " меч ", "rating", mapOf("genre" to listOf("romance", "action"), "year" to listOf("2024", " ")))
        assertEquals(key, buildCatalogRequestCacheKey("anime", "меч", "rating", mapOf("year" to listOf("2024"), "genre" to listOf("action", "romance"))))
        assertNotEquals(key, buildCatalogRequestCacheKey("anime", "меч", "rating", mapOf("year" to listOf("2023"), "genre" to listOf("action", "romance"))))
    }

    @Test
    fun visibleGroupsKeepSelectedOptionsAtZeroAndDropEmptyGroups() {
        val fantasy = O("Фэнтези", "fantasy", 3)
        val action = O("Экшен", "action")
        val genre = G("Жанры", "genre", "multiselect", listOf(fantasy, action, O("Комедия", "comedy")))
        val status = G("Статус", "status", "select", listOf(O("Онгоинг", "ongoing", 2)))
        val groups = listOf(genre, G("Год", "year", "select", listOf(O("2024", "2024"))), status)
        // With action selected, fantasy stays for its count and action stays at 0 because it is
        // selected; comedy at 0 is dropped, and so is the year group, which then has no options.
        assertEquals(listOf(genre.copy(options = listOf(fantasy, action)), status), visibleFilterGroups(groups, mapOf("genre" to listOf("action"))))
        val unloaded = listOf(genre.copy(options = listOf(action)), G("Год", "year", "select", emptyList()))
        // When no option has a count, as in a light catalog, zero options are kept; only the group
        // with no options is dropped.
        assertEquals(unloaded.take(1), visibleFilterGroups(unloaded, emptyMap()))
    }
}
