package com.example.hanakori

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import android.app.Activity
import hanakori.stub.StubServer
import java.io.File
import org.junit.rules.ExternalResource

/**
 * Starts the stub backend once per JVM and gives every test a fresh server state; the app update
 * the stub offers is withdrawn unless a test keeps it, so that its prompt covers no screen.
 */
class StubBackendRule(private val offerUpdate: Boolean = false) : ExternalResource() {
    override fun before() {
        StubServer.start()
        StubServer.reset()
        if (!offerUpdate) StubServer.setAppUpdate(null)
        // The view-model factory singleton would keep an earlier test's Application (and its storage).
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So would FileProvider's cached roots (an earlier test's files directory).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/** Waits (real time: the app talks to the stub over HTTPS) until a node with this text exists. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
fun Activity.writeScreenPng(file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
