package com.example.hanakori.data

/**
 * Defaults report failure with no error text.
 */
data class MobileCrashReportResponse(
    val success: Boolean = false,
    val error: String = "",
)
