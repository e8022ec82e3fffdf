package com.example.hanakori

import android.content.Context
import android.os.Build
import com.example.hanakori.data.HanakoriApi
import com.example.hanakori.data.MobileCrashReportRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Keeps the latest breadcrumbs, stores a report of each uncaught crash in the "hanakori_crashes"
 * preferences and sends the stored reports on the next start.
 */
object RemoteCrashReporter {
    private const val MAX_BREADCRUMBS = 30
    private const val PREFS_NAME = "hanakori_crashes"
    private const val REPORTS_KEY = "pending_reports"
    private val gson = Gson()
    private val breadcrumbs = ArrayDeque<String>()
    private var installed = false
    /** The context of the latest install: a test JVM runs many Applications, one after another. */
    @Volatile private var appContext: Context? = null

    @Synchronized
    fun breadcrumb(message: String) {
        breadcrumbs.addLast(message)
        if (breadcrumbs.size > MAX_BREADCRUMBS) breadcrumbs.removeFirst()
    }

    /**
     * Sets the reporter as the default uncaught-exception handler, passing each crash on to the
     * handler that was there before.
     */
    @Synchronized
    fun install(context: Context) {
        appContext = context.applicationContext
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { store(appContext!!, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun store(context: Context, thread: Thread, error: Throwable) {
        val report = MobileCrashReportRequest(
            buildId = BuildConfig.CRASH_BUILD_ID,
            appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            threadName = thread.name,
            exceptionClass = error.javaClass.name,
            message = error.message.orEmpty(),
            stackTrace = error.stackTraceToString(),
            breadcrumbs = synchronized(this) { breadcrumbs.toList() },
            occurredAt = System.currentTimeMillis(),
        )
        // commit, not apply: the process is about to end.
        saveReports(context, loadReports(context) + report, commit = true)
    }

    /**
     * Sends the stored reports in order, dropping each one the server accepts; the rest wait for
     * the next start.
     */
    suspend fun sendPendingReports(context: Context, api: HanakoriApi) {
        loadReports(context).forEach { report ->
            val accepted = runCatching { api.submitCrashReport(report).success }.getOrDefault(false)
            if (!accepted) return
            saveReports(context, loadReports(context) - report, commit = false)
        }
    }

    private fun loadReports(context: Context): List<MobileCrashReportRequest> {
        val raw = prefs(context).getString(REPORTS_KEY, null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<MobileCrashReportRequest>>(raw, object : TypeToken<List<MobileCrashReportRequest>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private fun saveReports(context: Context, reports: List<MobileCrashReportRequest>, commit: Boolean) {
        val editor = prefs(context).edit().putString(REPORTS_KEY, gson.toJson(reports))
        if (commit) editor.commit() else editor.apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
