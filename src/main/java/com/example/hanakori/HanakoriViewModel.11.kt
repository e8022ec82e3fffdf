package com.example.hanakori

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.AppUpdateInfo
import com.example.hanakori.data.PlaybackProgress
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.ensureTrailingSlash
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private var appUpdateDownloadJob: Job? = null

    private lateinit var prefs: SharedPreferences
    private lateinit var gson: Gson
    private lateinit var favoritesKey: String
    private lateinit var progressKey: String
    private lateinit var watchedEpisodesKey: String
    private lateinit var selectedDubbingSlugsKey: String
    private lateinit var selectedSeasonIdsKey: String
    private lateinit var dismissedUpdateArtifactKey: String
    private lateinit var pushNotificationsEnabledKey: String
    private lateinit var favoriteEpisodeNotificationsEnabledKey: String
    private lateinit var newTitleNotificationsEnabledKey: String
    private lateinit var titleCache: SnapshotStateMap<String, TitleSummary>
    private lateinit var selectedDubbingSlugs: MutableMap<String, String>
    private lateinit var selectedSeasonIds: MutableMap<String, Int>

    fun clearLocalState() {
        favoriteSlugs = emptySet()
        progressMap = emptyMap()
        watchedEpisodeIds = emptySet()
        selectedDubbingSlugs.clear()
        selectedSeasonIds.clear()
        prefs.edit()
            .remove(favoritesKey)
            .remove(progressKey)
            .remove(watchedEpisodesKey)
            .remove(selectedDubbingSlugsKey)
            .remove(selectedSeasonIdsKey)
            .apply()
    }

    fun updatePushNotificationsEnabled(enabled: Boolean) {
        pushNotificationsEnabled = enabled
        prefs.edit().putBoolean(pushNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun updateFavoriteEpisodeNotificationsEnabled(enabled: Boolean) {
        favoriteEpisodeNotificationsEnabled = enabled
        prefs.edit().putBoolean(favoriteEpisodeNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun updateNewTitleNotificationsEnabled(enabled: Boolean) {
        newTitleNotificationsEnabled = enabled
        prefs.edit().putBoolean(newTitleNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun dismissAppUpdatePrompt() {
        val currentUpdate = availableAppUpdate ?: run {
            showAppUpdatePrompt = false
            return
        }
        showAppUpdatePrompt = false
        if (!currentUpdate.force) {
            prefs.edit().putString(dismissedUpdateArtifactKey, currentUpdate.artifactKey).apply()
        }
    }

    fun markAppUpdatePromptShown() {
        showAppUpdatePrompt = false
    }

    fun startAppUpdateDownload(update: AppUpdateInfo): Boolean {
        val app = getApplication<Application>()
        val downloadUrl = resolveAppUpdateDownloadUrl(update.downloadUrl) ?: return false
        val fileName = update.fileName.trim().ifBlank { "hanakori-update.apk" }.let { safeName ->
            if (safeName.endsWith(".apk", ignoreCase = true)) {
                safeName
            } else {
                "$safeName.apk"
            }
        }

        showAppUpdatePrompt = false
        appUpdateDownloadJob?.cancel()
        appUpdateDownloadState = AppUpdateDownloadState(
            update = update,
            status = AppUpdateDownloadStatus.Downloading,
            totalBytes = update.fileSizeBytes.coerceAtLeast(0L),
        )
        appUpdateDownloadJob = viewModelScope.launch {
            downloadAppUpdateFile(update, downloadUrl, fileName, app)
        }
        return true
    }

    fun openDownloadedAppUpdateInstaller(context: Context): Boolean {
        val localUri = appUpdateDownloadState.localUri ?: return false
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(localUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    fun clearAppUpdateDownloadState() {
        if (appUpdateDownloadState.status != AppUpdateDownloadStatus.Downloading) {
            appUpdateDownloadState = AppUpdateDownloadState()
        }
    }

    private suspend fun downloadAppUpdateFile(
        update: AppUpdateInfo,
        downloadUrl: String,
        fileName: String,
        app: Application,
    ) {
        runCatching {
            withContext(Dispatchers.IO) {
                performAppUpdateDownload(
                    app = app,
                    update = update,
                    downloadUrl = downloadUrl,
                    fileName = fileName,
                    viewModel = this@HanakoriViewModel,
                )
            }
        }.onSuccess { readyState ->
            appUpdateDownloadState = readyState
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            appUpdateDownloadState = AppUpdateDownloadState(
                update = update,
                status = AppUpdateDownloadStatus.Failed,
                error = error.message?.takeIf(String::isNotBlank)
                    ?: app.getString(R.string.update_download_failed_body),
            )
        }
    }

    // Relative download URLs are resolved against the API base URL.
    // Absolute download URLs must use https unless the API itself is served over plain http.
    private fun resolveAppUpdateDownloadUrl(rawUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) {
            return null
        }
        val apiBaseUrl = baseUrl.ensureTrailingSlash().toHttpUrlOrNull()
        trimmed.toHttpUrlOrNull()?.let { absoluteUrl ->
            if (!absoluteUrl.isHttps && apiBaseUrl?.isHttps != false) {
                return null
            }
            return absoluteUrl.toString()
        }
        return apiBaseUrl
            ?.resolve(trimmed)
            ?.toString()
    }

    private fun cacheTitle(title: TitleSummary) {
        if (title.slug.isBlank()) {
            return
        }
        titleCache[title.slug] = title
    }

    private suspend fun refreshFavoritesCache() {
        runCatching { api.getFavorites() }
            .onSuccess { favoritesResponse ->
                favoritesResponse.titles.forEach(::cacheTitle)
            }
    }

    private fun upsertProgress(
        titleSlug: String,
        episodeId: Int,
        episodeName: String,
        positionMs: Long,
        durationMs: Long = 0L,
        persist: Boolean,
    ) {
        val existing = progressMap[titleSlug]?.takeIf { it.episodeId == episodeId }
        val safePosition = positionMs.coerceAtLeast(0L)
        val safeDuration = durationMs.coerceAtLeast(0L).takeIf { it > 0L }
            ?: existing?.durationMs?.coerceAtLeast(0L)
            ?: 0L
        val updated = PlaybackProgress(
            titleSlug = titleSlug,
            episodeId = episodeId,
            episodeName = episodeName,
            positionMs = safePosition,
            durationMs = safeDuration,
            updatedAt = System.currentTimeMillis().toString(),
        )
        progressMap = progressMap.toMutableMap().apply {
            this[titleSlug] = updated
        }
        if (persist) {
            persistViewerState()
        }
    }

    private fun persistViewerState() {
        prefs.edit()
            .putStringSet(favoritesKey, favoriteSlugs)
            .putString(progressKey, gson.toJson(progressMap))
            .apply()
    }

    private fun persistWatchedEpisodes() {
        prefs.edit()
            .putStringSet(watchedEpisodesKey, watchedEpisodeIds.map(Int::toString).toSet())
            .apply()
    }

    private fun rememberTitlePlaybackSelection(
        titleSlug: String,
        dubbingSlug: String = "",
        seasonId: Int? = null,
        sourceId: String = "default",
    ) {
        if (titleSlug.isBlank()) {
            return
        }
        val safeSourceId = sourceId.ifBlank { "default" }
        if (dubbingSlug.isNotBlank()) {
            selectedDubbingSlugs[titleDubbingKey(titleSlug, safeSourceId)] = dubbingSlug.trim()
        }
        if (seasonId != null && seasonId >= 0) {
            selectedSeasonIds[titleSeasonKey(titleSlug, safeSourceId)] = seasonId
        }
        persistPlaybackSelections()
    }

    companion object
}
