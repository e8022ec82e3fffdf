/*
 * The OkHttp call uses execute(), which blocks the calling thread, so callers must run this off
 * the main thread. Bytes stream through a 64 KiB buffer, and each chunk updates the view model's
 * state. Only after the stream closes is the file checked to be non-empty and to look like an APK,
 * and only then is a ReadyToInstall state returned.
 */
package com.example.hanakori

import android.app.Application
import androidx.core.content.FileProvider
import com.example.hanakori.data.AppUpdateInfo
import java.io.File
import okhttp3.Request

/**
 * Downloads the APK into files/updates (shared through the FileProvider), writing the progress into
 * the view model's download state and the download notification. Throws with a readable message
 * when the download fails.
 */
internal fun performAppUpdateDownload(
    app: Application,
    update: AppUpdateInfo,
    downloadUrl: String,
    fileName: String,
    viewModel: HanakoriViewModel,
): AppUpdateDownloadState {
    // mkdirs creates files/updates on first use and does nothing once it exists. A file with the
    // same name is overwritten.
    val file = File(File(app.filesDir, "updates").apply { mkdirs() }, fileName)
    try {
        var downloaded = 0L
        // The size comes from the update metadata, and a negative value is clamped to 0, meaning
        // unknown.
        var total = update.fileSizeBytes.coerceAtLeast(0L)
        // A 0-byte notification appears before the connection opens.
        NotificationHelper.showDownloadProgress(app, fileName, downloaded, total)
        val request = Request.Builder().url(downloadUrl).build()
        viewModel.apiClient.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // error() throws IllegalStateException with the localized text, which passes
                // through the finally block to the caller.
                error(app.getString(R.string.update_download_http_error, response.code))
            }
            val body = response.body ?: error(app.getString(R.string.update_download_empty_body))
            // A positive Content-Length replaces the metadata size. An unknown length (-1) keeps
            // the metadata size.
            body.contentLength().takeIf { it > 0L }?.let { total = it }
            // Starting at 0 makes the first chunk pass the 500 ms check, so real progress shows
            // right away.
            var notifiedAt = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // read returns -1 at end of stream. Any other count, including 0, is written
                    // and added to the total.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // copy keeps the state's other fields, such as the status, and changes
                        // only the byte counts.
                        viewModel.appUpdateDownloadState = viewModel.appUpdateDownloadState.copy(
                            bytesDownloaded = downloaded,
                            totalBytes = total,
                        )
                        val now = System.currentTimeMillis()
                        // Notifications are throttled to at most one per 500 ms, while the
                        // view-model state still updates on every chunk.
                        if (now - notifiedAt >= 500L) {
                            notifiedAt = now
                            NotificationHelper.showDownloadProgress(app, fileName, downloaded, total)
                        }
                    }
                }
            }
        }
        // A successful response with no bytes leaves an empty file, which is deleted before
        // throwing.
        if (downloaded == 0L) {
            file.delete()
            error(app.getString(R.string.update_download_empty_body))
        }
        // APKs are ZIP archives, so the first four bytes must be the ZIP local-file header "PK",
        // 3, 4. A shorter or different start deletes the file and throws.
        val magic = ByteArray(4)
        val magicLength = file.inputStream().use { it.read(magic) }
        if (magicLength != 4 || String(magic, Charsets.ISO_8859_1) != "PK\u0003\u0004") {
            file.delete()
            error(app.getString(R.string.update_download_not_apk))
        }
        // totalBytes is set to the bytes actually written, so the finished state reads as complete
        // even if the announced size differed.
        return AppUpdateDownloadState(
            update = update,
            status = AppUpdateDownloadStatus.ReadyToInstall,
            bytesDownloaded = downloaded,
            totalBytes = downloaded,
            localUri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file),
        )
    } finally {
        // This runs on success and on every throw, so the ongoing download notification is never
        // left behind.
        NotificationHelper.cancelDownloadNotification(app)
    }
}
