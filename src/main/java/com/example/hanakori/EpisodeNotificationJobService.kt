/*
 * Runs the favourites episode check on an IO coroutine each time the job starts, keeping that
 * coroutine so a stop can cancel it.
 */
package com.example.hanakori

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The periodic job scheduled by EpisodeNotificationScheduler; a failed check waits for the next
 * period.
 */
class EpisodeNotificationJobService : JobService() {
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        job = CoroutineScope(Dispatchers.IO).launch {
            runCatching { EpisodeNotificationScheduler.checkFavorites(applicationContext) }
            jobFinished(params, false)
        }
        // True keeps the job running until the coroutine calls jobFinished, which runCatching lets
        // happen even when the check throws.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        return false
    }
}
