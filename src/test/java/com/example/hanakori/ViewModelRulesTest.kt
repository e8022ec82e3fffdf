/*
 * Robolectric unit tests that build HanakoriViewModel through a provider on a private
 * ViewModelStore and check its rules directly. They cover filter toggling and content-kind choice,
 * per-title and per-source playback preferences and progress, and the app-update offer and
 * download. Work that resumes on the main looper is driven by await, which idles the looper and
 * sleeps until a condition holds. The store is cleared after each test, and that also clears the
 * model it holds.
 */
package com.example.hanakori

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hanakori.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view model's own branches, on the app's storage and the stub backend. */
@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {
    @get:Rule val stub = StubBackendRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a fresh test instance for each test, so each test gets its own store. Calling
     * model() twice in one test returns the same view model.
     */
    private val store = ViewModelStore()

    private fun model() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[HanakoriViewModel::class.java]

    /** Runs the main looper (where the view model's coroutines resume) until [done], 20 s at most. */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Once 20 s pass without the condition, check throws IllegalStateException with the
            // message, which fails the test.
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // idle runs only what is already queued on the paused main looper. The sleep gives
            // background work, such as calls to the stub server, time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After fun clear() = store.clear()

    /**
     * The last argument decides the group's mode. With true, values build up in the order toggled,
     * and toggling fantasy again removes only it. With false, completed replaces ongoing, and
     * toggling completed again empties the status group, so the group drops out of the map.
     */
    @Test
    fun filterTogglesFollowTheGroupsChoiceAndHiddenTabsRedirect() {
        val vm = model()
        await("catalogue") { vm.catalogState is AsyncState.Data }
        vm.toggleFilter("genre", "fantasy", true)
        vm.toggleFilter("genre", "action", true)
        assertEquals(mapOf("genre" to listOf("fantasy", "action")), vm.selectedFilters)
        vm.toggleFilter("genre", "fantasy", true)
        vm.toggleFilter("status", "ongoing", false)
        vm.toggleFilter("status", "completed", false)
        assertEquals(mapOf("genre" to listOf("action"), "status" to listOf("completed")), vm.selectedFilters)
        vm.toggleFilter("status", "completed", false)
        // Waits until the reloaded catalogue reports only the action genre, which shows the
        // emptied status group was not sent.
        await("filtered catalogue") { (vm.catalogState as? AsyncState.Data)?.value?.selectedFilters == mapOf("genre" to listOf("action")) }
        // With the donghua tab hidden, donghua can still be chosen when allowBothKinds is true,
        // but a plain selection falls back to anime.
        vm.setShowDonghuaTab(false)
        vm.selectContentKind("donghua", allowBothKinds = true)
        assertEquals("donghua", vm.catalogContentKind)
        vm.selectContentKind("donghua")
        assertEquals("anime", vm.catalogContentKind)
    }

    @Test
    fun playbackPreferencesFallBackToTheTitleAndProgressNeedsATitleAndEpisode() {
        // Seeds the stored JSON maps before the model is created, so it reads them when it starts.
        // commit writes synchronously, so the values are on disk in time.
        app.getSharedPreferences("hanakori_prefs", Context.MODE_PRIVATE).edit()
            .putString("selected_dubbing_slugs", """{"t":"old"}""").putString("selected_season_ids", """{"t":3}""").commit()
        val vm = model()
        // Lookups without a source read the seeded entries. The kodik source has none yet and
        // gives an empty slug and season 0 rather than the seeded ones.
        assertEquals(listOf("old", "", 3, 0), listOf(vm.preferredDubbingSlug("t"), vm.preferredDubbingSlug("t", "kodik"),
            vm.preferredTitleSeasonId("t"), vm.preferredTitleSeasonId("t", "kodik")))
        vm.selectTitleDubbing("t", "new", "kodik")
        vm.selectTitleSeason("t", 2, "kodik")
        vm.selectTitleSeason("t", 5)
        // Kodik choices are kept apart from the plain ones: the kodik season 2 survives the later
        // plain choice of 5, and the plain dubbing stays old.
        assertEquals(listOf("old", "new", 5, 2), listOf(vm.preferredDubbingSlug("t"), vm.preferredDubbingSlug("t", "kodik"),
            vm.preferredTitleSeasonId("t"), vm.preferredTitleSeasonId("t", "kodik")))
        // A blank title id, episode 0 and a negative episode id are each ignored, so the progress
        // map stays empty.
        vm.saveProgress(" ", 5, "Серия 5", 60_000)
        vm.saveProgress("t", 0, "Серия 0", 60_000)
        vm.saveProgress("t", -1, "Серия", 60_000)
        assertEquals(emptyMap<String, Any>(), vm.progressMap)
        // A zero position still records the episode as the title's progress, but the episode does
        // not count as watched.
        vm.saveProgress("t", 7, "Серия 7", 0)
        assertEquals(7, vm.progressFor("t")?.episodeId)
        assertFalse(vm.isEpisodeWatched(7))
        // With a 90 000 ms position and a 1 440 000 ms duration, both values are stored and
        // episode 7 is reported as watched.
        vm.saveProgress("t", 7, "Серия 7", 90_000, 1_440_000)
        assertEquals(90_000L to 1_440_000L, vm.progressFor("t")!!.let { it.positionMs to it.durationMs })
        assertTrue(vm.isEpisodeWatched(7))
    }

    @Test
    fun forcedUpdateOutlivesDismissalOlderFilesAreNotOfferedAndDownloadsNeedHttps() {
        // The installed package is dated one day (86 400 000 ms) back. At the end the update file
        // is dated before this, and then no update is offered.
        val installedAt = System.currentTimeMillis() - 86_400_000
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = installedAt
        // Copies the stub apk from the stubs directory to a temp file, which the stub server then
        // offers as the update. The directory comes from the hanakori.stub.dir system property, or
        // stubs if that is unset.
        val apk = File.createTempFile("update", ".apk").apply { deleteOnExit() }
        File(System.getProperty("hanakori.stub.dir", "stubs"), "media/hanakori-update.apk").copyTo(apk, overwrite = true)
        StubServer.setAppUpdate(apk)
        val vm = model()
        await("update offer") { vm.showAppUpdatePrompt }
        // After the plain offer is dismissed, a forced offer of the same file must turn the prompt
        // back on.
        vm.dismissAppUpdatePrompt()
        StubServer.setAppUpdate(apk, force = true)
        vm.checkForAppUpdate()
        await("forced offer") { vm.availableAppUpdate?.force == true }
        assertTrue(vm.showAppUpdatePrompt)
        val update = vm.availableAppUpdate!!
        // An http download URL is refused with false, while the relative media path is accepted
        // and starts a download.
        assertFalse(vm.startAppUpdateDownload(update.copy(downloadUrl = "http://anime-portal.example/media/app/${apk.name}")))
        assertTrue(vm.startAppUpdateDownload(update.copy(downloadUrl = "media/app/${apk.name}")))
        // Waits until the status leaves Downloading, then requires it to be ReadyToInstall and not
        // any other status.
        await("download") { vm.appUpdateDownloadState.status != AppUpdateDownloadStatus.Downloading }
        assertEquals(AppUpdateDownloadStatus.ReadyToInstall, vm.appUpdateDownloadState.status)
        // The file is now dated a minute before the install time, so a fresh check must clear the
        // offer.
        apk.setLastModified(installedAt - 60_000)
        vm.checkForAppUpdate()
        await("older file") { vm.availableAppUpdate == null }
    }
}
