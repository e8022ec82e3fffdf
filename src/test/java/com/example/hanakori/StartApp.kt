package com.example.hanakori

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README): launches MainActivity against the stub backend,
 * with the deep link of -Dhanakori.link if given, lets it load for -Dhanakori.wait.ms, and writes
 * the screen to target/hanakori-start.png. Left out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("hanakori.link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val deadline = System.currentTimeMillis() + (System.getProperty("hanakori.wait.ms") ?: "8000").toLong()
            while (System.currentTimeMillis() < deadline) {
                compose.waitForIdle()
                Thread.sleep(200)
            }
            val png = File(System.getProperty("hanakori.png") ?: "target/hanakori-start.png")
            scenario.onActivity { it.writeScreenPng(png) }
            println("Screen written to ${png.absolutePath}")
        }
    }
}
