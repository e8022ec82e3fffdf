/*
 * Robolectric tests of the in-app update flow with a stub that offers an update. They cover
 * download progress and the installer intent, a dismissal remembered across starts, and the
 * message shown for each broken download. model() fetches the activity's HanakoriViewModel so the
 * download state can be read directly.
 */
package com.example.hanakori

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hanakori.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    @get:Rule(order = 0) val stub = StubBackendRule(offerUpdate = true)
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This file's length is the expected total of a good download.
     */
    private val apk get() = File(StubServer.catalog.mediaDir, "hanakori-update.apk")

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * onActivity runs on the activity's thread; ViewModelProvider on the activity returns the
     * instance the screen uses.
     */
    private fun model(s: ActivityScenario<MainActivity>): HanakoriViewModel {
        lateinit var vm: HanakoriViewModel
        s.onActivity { vm = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        return vm
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun offeredUpdateDownloadsWithProgressAndOpensTheInstaller() {
        launch().use { s ->
            compose.awaitText("Доступно обновление")
            val vm = model(s)
            val seen = CopyOnWriteArrayList<AppUpdateDownloadState>()
            // Records the state on every snapshot write, so passing Downloading states are caught
            // though the UI moves on to the finished text.
            val observer = Snapshot.registerGlobalWriteObserver { seen += vm.appUpdateDownloadState }
            click("Скачать")
            compose.awaitText("Обновление скачано")
            observer.dispose()
            val size = apk.length()
            // Some recorded state must be Downloading with 1 to size bytes and size as the total;
            // on failure the message lists every state seen.
            assertTrue(seen.map { it.status to it.bytesDownloaded }.toString(), seen.any {
                it.status == AppUpdateDownloadStatus.Downloading && it.bytesDownloaded in 1..size && it.totalBytes == size
            })
            click("Установить сейчас")
            // The installer intent must be a content URI of the APK MIME type with read permission
            // granted, and the download must have posted no notification.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content", intent.data?.scheme)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).size())
        }
    }

    @Test
    fun laterIsRememberedForTheSameArtifact() {
        launch().use {
            compose.awaitText("Доступно обновление")
            // Dismissing hides the banner at once.
            click("Позже")
            compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
        }
        launch().use {
            // The settings offer the update once the check has answered.
            compose.awaitText("Настройки")
            click("Настройки")
            // On the next start the banner stays hidden for the same artifact, while the settings
            // still offer the update.
            compose.awaitText("Открыть обновление")
            compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
        }
    }

    @Test
    fun brokenDownloadsFailWithTheirMessage() {
        val dir = createTempDirectory().toFile()
        // Points the stub's update at a file, downloads it and waits for the error text;
        // afterwards no file named after the source may remain under updates/.
        fun failsWith(message: String, file: File, beforeDownload: () -> Unit = {}) {
            StubServer.setAppUpdate(file)
            launch().use {
                compose.awaitText("Доступно обновление")
                beforeDownload()
                click("Скачать")
                compose.awaitText(message)
            }
            assertFalse(File(app.filesDir, "updates/${file.name}.apk").exists())
        }
        // A PNG fails the APK check, an empty file fails as empty, and a file deleted after the
        // offer but before the download yields HTTP 404.
        failsWith("Скачанный файл не является APK.", File(StubServer.catalog.mediaDir, "cover.png"))
        failsWith("Сервер вернул пустой файл.", File(dir, "empty.bin").apply { writeBytes(ByteArray(0)) })
        val gone = apk.copyTo(File(dir, "gone.apk"))
        failsWith("Сервер ответил ошибкой HTTP 404.", gone) { gone.delete() }
    }
}
