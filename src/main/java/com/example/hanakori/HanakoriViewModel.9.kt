package com.example.hanakori

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.TitleCommentCreateRequest
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.ViewerSessionResponse
import com.example.hanakori.data.ensureTrailingSlash
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val baseUrlKey: String
    private var apiClient: HanakoriApiClient
    val titleDetails: SnapshotStateMap<String, AsyncState<TitleDetailResponse>>
    private val episodeDetails: SnapshotStateMap<Int, AsyncState<EpisodeDetailResponse>>
    private val titleCache: SnapshotStateMap<String, TitleSummary>
    private val episodeSourcePollingJobs = mutableMapOf<Int, Job>()

    fun submitTitleComment(
        titleId: Int,
        titleSlug: String,
        text: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!viewerSession.authenticated) {
            onError(getApplication<Application>().getString(R.string.auth_required))
            return
        }

        viewModelScope.launch {
            runCatching {
                api.createTitleComment(
                    titleId,
                    TitleCommentCreateRequest(text.trim()),
                )
            }.onSuccess { response ->
                val comment = response.comment
                // The new comment is prepended only when details are already loaded, but onSuccess
                // runs either way.
                if (response.success && comment != null) {
                    val current = titleDetails[titleSlug]
                    if (current is AsyncState.Data) {
                        titleDetails[titleSlug] =
                            AsyncState.Data(
                                current.value.copy(
                                    comments = listOf(comment) + current.value.comments,
                                ),
                            )
                    }
                    onSuccess()
                } else {
                    // A non-blank server error is preferred over the generic message.
                    onError(
                        response.error.takeIf { error -> !error.isNullOrBlank() }
                            ?: getApplication<Application>().getString(R.string.comments_send_error),
                    )
                }
            }.onFailure { error ->
                onError(
                    error.message
                        ?: getApplication<Application>().getString(R.string.comments_send_error),
                )
            }
        }
    }

    fun refreshEpisodeSources(
        episodeId: Int,
        force: Boolean = false,
    ) {
        viewModelScope.launch {
            fetchEpisodeSources(episodeId, force = force)
        }
    }

    fun awaitEpisodeSources(
        episodeId: Int,
        maxAttempts: Int = 24,
        delayMs: Long = 5_000L,
    ) {
        // Only one polling job per episode; a repeat call while a job is still active is ignored
        // rather than starting a second loop.
        if (episodeSourcePollingJobs[episodeId]?.isActive == true) return

        episodeSourcePollingJobs[episodeId] =
            viewModelScope.launch {
                // With the defaults, 24 attempts and a 5 s delay after each failed one give up to
                // about 120 s of polling.
                repeat(maxAttempts) {
                    val loaded = fetchEpisodeSources(episodeId, force = true)
                    // Stops on the first successful load. The finished job stays in the map until
                    // it is cancelled, and a later call replaces it.
                    if (loaded) return@launch
                    delay(delayMs)
                }
            }
    }

    fun cancelEpisodeSourcesPolling(episodeId: Int) {
        episodeSourcePollingJobs.remove(episodeId)?.cancel()
    }

    fun updateBaseUrl(rawValue: String) {
        val sanitized = sanitizeBaseUrl(rawValue)
        // The production address is always used; any stored custom address is dropped.
        val normalized = ensureTrailingSlash("https://catalog.example")
        // The address is unchanged, so only the stored key is cleared and the session and caches
        // are kept.
        if (baseUrl == normalized && sanitized == normalized) {
            prefs.edit().remove(baseUrlKey).apply()
            return
        }

        baseUrl = normalized
        prefs.edit().remove(baseUrlKey).apply()
        // The client, session and cached details are reset, and everything is reloaded from the
        // new server.
        apiClient = HanakoriApiFactory.create(getApplication(), normalized)
        viewerSession = ViewerSessionResponse()
        titleDetails.clear()
        episodeDetails.clear()
        refreshAll()
    }

    fun isFavorite(slug: String): Boolean = slug in favoriteSlugs

    fun toggleFavorite(title: TitleSummary) {
        // The title is cached so favoriteTitles can resolve this slug later.
        cacheTitle(title)
        // Only signed-in users with a positive server id sync with the server. Everyone else
        // toggles locally.
        if (viewerSession.authenticated && title.id > 0) {
            // Update locally first; restore the previous set if the server call fails or is rejected.
            val previous = favoriteSlugs
            val optimistic = favoriteSlugs.toMutableSet()
            // add returns false when the slug is already present, so this flips membership.
            if (!optimistic.add(title.slug)) optimistic.remove(title.slug)
            favoriteSlugs = optimistic
            persistViewerState()

            viewModelScope.launch {
                runCatching { api.toggleFavoriteTitle(title.id) }
                    .onSuccess { response ->
                        if (!response.success) {
                            favoriteSlugs = previous
                            persistViewerState()
                        } else {
                            // The server's liked flag wins over the optimistic guess.
                            val confirmed = favoriteSlugs.toMutableSet()
                            if (response.liked) confirmed.add(title.slug) else confirmed.remove(title.slug)
                            favoriteSlugs = confirmed
                            persistViewerState()
                        }
                    }.onFailure {
                        favoriteSlugs = previous
                        persistViewerState()
                    }
            }
            return
        }

        val updated = favoriteSlugs.toMutableSet()
        if (!updated.add(title.slug)) updated.remove(title.slug)
        favoriteSlugs = updated
        persistViewerState()
    }

    /**
     * Slugs with no cached title are silently omitted.
     */
    fun favoriteTitles(): List<TitleSummary> = favoriteSlugs.mapNotNull(titleCache::get).sortedBy { it.name }

    companion object
}
