/*
 * Robolectric tests that start MainActivity and services against a stub backend and check effects
 * across the app. They cover job scheduling and push topics from the notification switches,
 * notifications from the episode job, crash reports sent on the next start, presence pings that
 * follow the lifecycle, and deep links. StubBackendRule is applied before the compose rule, as
 * their order values set. Cookies are written into the same preferences the app's cookie store
 * reads before launch, so the app starts with that session or token.
 */
package com.example.hanakori

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.hanakori.data.HanakoriCookieStore
import com.google.gson.JsonParser
import hanakori.stub.StubServer
import hanakori.stub.push.PushMessagingStub
import kotlin.concurrent.thread
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

@RunWith(AndroidJUnit4::class)
class AppServicesTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Cookies as an earlier start left them: a csrftoken lets the POSTs at start through. */
    private fun cookies(vararg c: String) = HanakoriCookieStore(app.getSharedPreferences("hanakori_cookies", Context.MODE_PRIVATE))
        .addCookies(c.map { Cookie.parse(StubServer.BASE_URL.toHttpUrl(), "$it; Path=/")!! })

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Scrolls the node into view before clicking, so rows below the visible part of a list can be
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits for the settings entry, opens it, then waits for the notifications row, so callers can
     * click rows at once.
     */
    private fun openSettings() {
        compose.awaitText("Настройки")
        compose.onNodeWithText("Настройки").performClick()
        compose.awaitText("Уведомления")
    }

    @Test
    fun notificationSwitchesScheduleTheEpisodeJobAndSetPushTopics() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Compares whether EpisodeNotificationJobService is scheduled and the exact set of
        // subscribed topics; waitForIdle first lets the switch's effects settle.
        fun check(job: Boolean, vararg topics: String) {
            compose.waitForIdle()
            assertEquals(job, scheduler.allPendingJobs.any { it.service.className == EpisodeNotificationJobService::class.java.name })
            assertEquals(topics.toSet(), PushMessagingStub.subscribedTopics)
        }
        launch().use {
            openSettings()
            check(false)
            click("Уведомления")
            // The main switch schedules the job, subscribes to both topics and requests
            // POST_NOTIFICATIONS as the only permission.
            check(true, "new_titles", "favorite_episodes")
            it.onActivity { a -> assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission?.requestedPermissions?.single()) }
            click("Новые серии избранного")
            // Each sub-switch drops its own topic, and the job follows the favourites switch:
            // favourites off leaves no job, both off leaves nothing, and favourites back on
            // restores the job with its one topic.
            check(false, "new_titles")
            click("Новые тайтлы в каталоге")
            check(false)
            click("Новые серии избранного")
            check(true, "favorite_episodes")
        }
    }

    @Test
    fun episodeJobNotifiesOnlyForAFavouriteThatGainedAnEpisode() {
        // A fresh stub session makes the job run as a signed-in viewer.
        cookies("sessionid=${StubServer.newSession().id}")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun runJob() {
            val service = Robolectric.buildService(EpisodeNotificationJobService::class.java).create().get()
            // The job is started by hand with bare JobParameters, and the test waits for
            // jobFinished so each run is complete before notifications are counted.
            service.onStartJob(JobParameters(null, null, 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
            compose.waitUntil(20_000) { Shadow.extract<ShadowJobService>(service).isJobFinished }
        }
        runJob()
        // The first run posts nothing; after addEpisodes(7) the second run posts exactly one
        // notification, titled with that title's name.
        assertEquals(0, notifications.size())
        StubServer.addEpisodes(7)
        runJob()
        assertEquals(listOf("Последний поезд до Сатурна"), notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
    }

    @Test
    fun storedCrashReachesTheStubOnTheNextStart() {
        cookies("csrftoken=t")
        launch().use {
            openSettings()
            // The exception is uncaught on a named thread, and join makes the crash happen before
            // the scenario closes.
            thread(name = "crashing") { throw IllegalStateException("boom") }.join()
        }
        launch().use {
            // The second start sends the stored report; its last breadcrumb is the settings route
            // opened before the crash, and the test then waits for the pending list to read "[]".
            compose.waitUntil(20_000) { StubServer.crashReports.isNotEmpty() }
            val report = JsonParser.parseString(StubServer.crashReports.single()).asJsonObject
            assertEquals(BuildConfig.CRASH_BUILD_ID, report["build_id"].asString)
            assertEquals("boom", report["message"].asString)
            assertEquals("crashing", report["thread_name"].asString)
            assertEquals("route:$SETTINGS_ROUTE", report["breadcrumbs"].asJsonArray.last().asString)
            val stored = app.getSharedPreferences("hanakori_crashes", Context.MODE_PRIVATE)
            compose.waitUntil(20_000) { stored.getString("pending_reports", null) == "[]" }
        }
    }

    @Test
    fun presencePingsWhileStartedAndStopsWhenStopped() {
        cookies("csrftoken=t")
        launch().use { s ->
            compose.waitUntil(20_000) { StubServer.pingCount == 1 }
            // CREATED stops the activity, and the count is still one right after.
            s.moveToState(Lifecycle.State.CREATED)
            assertEquals(1, StubServer.pingCount)
            // A loop that the stop left running would keep the start from pinging at once.
            s.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(20_000) { StubServer.pingCount == 2 }
            // Both pings carry one visitor id, so the id survives the stop and restart.
            assertEquals(1, StubServer.pingVisitorIds.distinct().size)
        }
    }

    @Test
    fun deepLinksOpenTheTitleAndThePlayer() {
        // Implicit, as a browser or a notification sends them: the manifest's filters must take them.
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
            .also { assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(it, 0)?.activityInfo?.name) }
            .setClass(app, MainActivity::class.java)
        // The auth link is only checked to resolve to MainActivity; it is never launched.
        link("hanakori://auth/complete?state=s")
        // A title link opens the title page, then newIntent with an episode link opens that
        // episode on the same activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("hanakori://title/mech-i-sakura")).setup()
        compose.awaitText("Sword and Sakura")
        activity.newIntent(link("hanakori://episode/106"))
        compose.awaitText("Возвращение в горы")
        // The built activity has no scenario to close it, so it is torn down by hand.
        activity.pause().stop().destroy()
    }
}
