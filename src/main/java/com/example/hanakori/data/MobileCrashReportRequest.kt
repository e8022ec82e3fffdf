package com.example.hanakori.data

/**
 * One uncaught crash; breadcrumbs are the last steps recorded before it, oldest first.
 */
data class MobileCrashReportRequest(
    val buildId: String = "",
    val appVersion: String = "",
    val device: String = "",
    val androidVersion: String = "",
    val threadName: String = "",
    val exceptionClass: String = "",
    val message: String = "",
    val stackTrace: String = "",
    val breadcrumbs: List<String> = emptyList(),
    val occurredAt: Long = 0L,
)
