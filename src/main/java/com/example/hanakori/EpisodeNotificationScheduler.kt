package com.example.hanakori

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.example.hanakori.data.HanakoriApiFactory
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic check of favourites for new episodes (EpisodeNotificationJobService).
 */
object EpisodeNotificationScheduler {
    internal const val JOB_ID = 4101
    private const val PREFS_NAME = "hanakori_episode_counts"

    fun configure(context: Context, enabled: Boolean) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (!enabled) {
            scheduler.cancel(JOB_ID)
            return
        }
        // Scheduling again would restart the period, so a pending job is kept.
        if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, EpisodeNotificationJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .build(),
        )
    }

    /**
     * Reads the favourites and notifies for each one whose episode count grew since the last run;
     * the first run only remembers the counts.
     */
    internal suspend fun checkFavorites(context: Context) {
        val api = HanakoriApiFactory.create(context, HanakoriViewModel.DEFAULT_BASE_URL).api
        val favorites = api.getFavorites()
        if (!favorites.authenticated) return
        val counts = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = counts.edit()
        favorites.titles.filter { it.slug.isNotBlank() }.forEach { title ->
            val last = counts.getInt(title.slug, -1)
            if (last in 0 until title.actualEpisodeCount) {
                NotificationHelper.showEpisodeNotification(context, title.slug, title.name, title.actualEpisodeCount)
            }
            editor.putInt(title.slug, title.actualEpisodeCount)
        }
        editor.apply()
    }
}
