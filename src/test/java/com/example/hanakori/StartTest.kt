/*
 * Checks, from node bounds on the launched MainActivity, where the navigation labels sit: on a
 * phone in a row below the Дунхуа node, and with the leanback feature set in a column to its left.
 * Each launch waits for Настройки, so the bar or rail is drawn before bounds are read.
 */
package com.example.hanakori

import android.content.pm.PackageManager
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val labels = listOf("Избранное", "Профиль", "Настройки")

    private fun bounds(text: String) = compose.onNodeWithText(text).getBoundsInRoot()

    @Test
    fun phoneShowsBottomBarWithTheFourDestinations() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Настройки")
            // Every label's top lies under Дунхуа's bottom: a bottom bar.
            labels.forEach { assertTrue(it, bounds(it).top > bounds("Дунхуа").bottom) }
            assertTrue(bounds("Избранное").right <= bounds("Профиль").left)
        }
    }

    @Test
    fun televisionShowsNavigationRail() {
        // Makes the app treat the device as a TV.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Настройки")
            labels.forEach { assertTrue(it, bounds(it).right <= bounds("Дунхуа").left) }
            // Stacked top to bottom rather than side by side.
            assertTrue(bounds("Избранное").bottom <= bounds("Профиль").top)
        }
    }
}
