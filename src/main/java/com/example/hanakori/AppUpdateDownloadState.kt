/*
 * Immutable snapshot of an app update download (status, byte counts, resulting Uri and error text)
 * plus a derived progress fraction.
 */
package com.example.hanakori

import android.net.Uri
import com.example.hanakori.data.AppUpdateInfo

data class AppUpdateDownloadState(
    val update: AppUpdateInfo? = null,
    val status: AppUpdateDownloadStatus = AppUpdateDownloadStatus.Idle,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val localUri: Uri? = null,
    val errorMessage: String = "",
) {
    /**
     * Clamped to 0..1, so 500 of 2000 bytes gives 0.25, and an unknown total of 0 gives 0.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) {
            (bytesDownloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
