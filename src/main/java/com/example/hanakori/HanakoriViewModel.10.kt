package com.example.hanakori

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.EpisodeScreenshotSaveRequest
import com.example.hanakori.data.PlaybackProgress
import com.example.hanakori.data.SaveEpisodeProgressRequest
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val prefs: SharedPreferences
    private val preferredQualityLabelKey: String
    private val preferredQualityHeightKey: String

    // Per-episode counter sent with each progress save so the server can drop stale updates.
    private val progressSaveRevisionMap: MutableMap<Int, Int> = mutableMapOf()

    fun refreshFavorites() {
        // The flag stops a second refresh while one is running. The finally block clears it even
        // if the coroutine is cancelled.
        if (favoritesRefreshing) return
        favoritesRefreshing = true
        viewModelScope.launch {
            try {
                runCatching {
                    api.getFavorites()
                }.onSuccess { favorites ->
                    if (favorites.authenticated) {
                        // Blank slugs are dropped. When the response is not authenticated, the
                        // previous slugs and cache stay as they were.
                        favoriteSlugs = favorites.titles.mapNotNull { it.slug.takeIf(String::isNotBlank) }.toSet()
                        favorites.titles.forEach(::cacheTitle)
                        persistViewerState()
                    }
                }
            } finally {
                favoritesRefreshing = false
            }
        }
    }

    fun progressFor(titleSlug: String): PlaybackProgress? = progressMap[titleSlug]

    fun isEpisodeWatched(episodeId: Int): Boolean = episodeId in watchedEpisodeIds

    fun markEpisodeWatched(episodeId: Int) {
        // Non-positive IDs and repeats return early, so nothing is persisted needlessly.
        if (episodeId <= 0 || episodeId in watchedEpisodeIds) {
            return
        }
        watchedEpisodeIds = watchedEpisodeIds + episodeId
        persistWatchedEpisodes()
    }

    fun removeEpisodeWatched(episodeId: Int) {
        if (episodeId <= 0 || episodeId !in watchedEpisodeIds) {
            return
        }
        watchedEpisodeIds = watchedEpisodeIds - episodeId
        persistWatchedEpisodes()
    }

    fun saveProgress(titleSlug: String, episodeId: Int, episodeName: String, positionMs: Long, durationMs: Long = 0L) {
        if (titleSlug.isBlank() || episodeId <= 0) {
            return
        }
        val normalizedPosition = positionMs.coerceAtLeast(0L)
        upsertProgress(
            titleSlug = titleSlug,
            episodeId = episodeId,
            episodeName = episodeName,
            positionMs = normalizedPosition,
            durationMs = durationMs.coerceAtLeast(0L),
            persist = true
        )
        // Only a positive position marks the episode watched. A save at 0 still stores progress.
        if (normalizedPosition > 0L) {
            markEpisodeWatched(episodeId)
        }
        if (viewerSession.authenticated) {
            // The revision is bumped before the request starts, so each call gets its own number
            // even if requests overlap. The counter lives only in memory, so the first save per
            // episode in this ViewModel sends 1.
            val nextRevision = (progressSaveRevisionMap[episodeId] ?: 0) + 1
            progressSaveRevisionMap[episodeId] = nextRevision
            viewModelScope.launch {
                runCatching {
                    api.saveEpisodeProgress(
                        episodeId = episodeId,
                        request = SaveEpisodeProgressRequest(
                            seconds = normalizedPosition / 1000.0,
                            revision = nextRevision
                        )
                    )
                }
            }
        }
    }

    fun savePreferredQuality(label: String, height: Int) {
        prefs.edit()
            .putString(preferredQualityLabelKey, label.trim())
            .putInt(preferredQualityHeightKey, height.coerceAtLeast(0))
            .apply()
    }

    /**
     * Unset preferences read as an empty label and height 0.
     */
    fun preferredQualityLabel(): String = prefs.getString(preferredQualityLabelKey, "").orEmpty()

    fun preferredQualityHeight(): Int = prefs.getInt(preferredQualityHeightKey, 0)

    fun saveEpisodeScreenshot(
        episodeId: Int,
        imageData: String,
        capturedSeconds: Double,
        qualityHeight: Int,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Without a session this fails at once and sends no request.
        if (!viewerSession.authenticated) {
            onError(getApplication<Application>().getString(R.string.auth_required))
            return
        }
        viewModelScope.launch {
            runCatching {
                api.saveEpisodeScreenshot(
                    episodeId,
                    EpisodeScreenshotSaveRequest(
                        imageData = imageData,
                        capturedSeconds = capturedSeconds.coerceAtLeast(0.0),
                        qualityHeight = qualityHeight.coerceAtLeast(0),
                        captureMode = if (imageData.isBlank()) "server" else "client"
                    )
                )
            }.onSuccess { response ->
                if (!response.success) {
                    // A missing or blank server error falls back to the generic message.
                    onError(response.error?.takeIf { it.isNotBlank() } ?: getApplication<Application>().getString(R.string.player_screenshot_error))
                    return@onSuccess
                }
                onSuccess(
                    if (response.queued) getApplication<Application>().getString(R.string.player_screenshot_queued)
                    else getApplication<Application>().getString(R.string.player_screenshot_saved)
                )
            }.onFailure { throwable ->
                onError(throwable.message ?: getApplication<Application>().getString(R.string.player_screenshot_error))
            }
        }
    }
}
