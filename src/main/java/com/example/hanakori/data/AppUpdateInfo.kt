package com.example.hanakori.data

/**
 * fileUpdatedAt is epoch milliseconds, compared with the app's install time; 0 means unknown.
 */
data class AppUpdateInfo(
    val available: Boolean = false,
    val force: Boolean = false,
    val artifactKey: String = "",
    val fileName: String = "",
    val body: String = "",
    val downloadUrl: String = "",
    val fileUpdatedAt: Long = 0L,
    val fileSizeBytes: Long = 0L,
)
