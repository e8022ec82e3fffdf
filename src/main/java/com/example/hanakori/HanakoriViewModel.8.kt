package com.example.hanakori

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.TitleSourceEpisodesResponse
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private val progressSaveRevisionMap = mutableMapOf<Int, Int>()
    val episodeDetails = mutableStateMapOf<Int, AsyncState<EpisodeDetailResponse>>()
    private val selectedDubbingSlugs = mutableMapOf<String, String>()
    private val selectedSeasonIds = mutableMapOf<String, Int>()
    private val preferredSourceIds = mutableMapOf<String, String>()
    private val titleSourceEpisodes = mutableStateMapOf<String, AsyncState<TitleSourceEpisodesResponse>>()
    val kodikSeasonDubbings = mutableStateMapOf<String, AsyncState<List<DubbingOption>>>()

    // Episode list state for a title source, season and dubbing; Idle when it was never requested.
    fun getTitleSourceEpisodesState(
        slug: String,
        sourceId: String,
        seasonNumber: Int? = null,
        dubbingName: String? = null,
    ): AsyncState<TitleSourceEpisodesResponse> =
        titleSourceEpisodes[titleSourceEpisodesCacheKey(slug, sourceId, seasonNumber, dubbingName)]
            ?: AsyncState.Idle

    // Kodik season dubbings are cached by "slug:seasonNumber".
    fun loadKodikSeasonDubbings(
        slug: String,
        seasonNumber: Int,
        force: Boolean = false,
    ) {
        if (seasonNumber <= 0 || slug.isBlank()) {
            return
        }
        val key = "$slug:$seasonNumber"
        // Only Data skips; an Error or a still-running Loading entry is fetched again.
        if (!force && kodikSeasonDubbings[key] is AsyncState.Data) {
            return
        }
        kodikSeasonDubbings[key] = AsyncState.Loading
        viewModelScope.launch {
            val result = runApiCall { api.fetchKodikSeasonDubbings(slug, seasonNumber) }
            kodikSeasonDubbings[key] =
                when (result) {
                    is AsyncState.Data -> AsyncState.Data(result.value.dubbings)
                    is AsyncState.Error -> AsyncState.Error(result.message)
                    // Non-data states carry over unchanged; only Data is unwrapped to its dubbings
                    // list.
                    AsyncState.Loading -> AsyncState.Loading
                    AsyncState.Idle -> AsyncState.Idle
                }
        }
    }

    fun getKodikSeasonDubbingsState(
        slug: String,
        seasonNumber: Int,
    ): AsyncState<List<DubbingOption>> = kodikSeasonDubbings["$slug:$seasonNumber"] ?: AsyncState.Idle

    fun preferredSourceId(titleSlug: String): String = preferredSourceIds[titleSlug] ?: "default"

    /**
     * The key with only the title slug is consulted just for the "default" source; returns "" when
     * nothing is stored.
     */
    fun preferredDubbingSlug(
        titleSlug: String,
        sourceId: String = "default",
    ): String = selectedDubbingSlugs[titleDubbingKey(titleSlug, sourceId)]
        ?: selectedDubbingSlugs[titleSlug].takeIf { sourceId == "default" }
        ?: ""

    fun selectTitleSource(
        titleSlug: String,
        sourceId: String,
    ) {
        if (titleSlug.isBlank() || sourceId.isBlank()) {
            return
        }
        preferredSourceIds[titleSlug] = sourceId
        persistPlaybackSelections()
    }

    fun selectTitleDubbing(
        titleSlug: String,
        dubbingSlug: String,
        sourceId: String = "default",
    ) {
        if (titleSlug.isBlank() || dubbingSlug.isBlank()) {
            return
        }
        // A blank source falls back to the title's preferred source, then to "default".
        val effectiveSourceId = sourceId.ifBlank { preferredSourceIds[titleSlug] ?: "default" }
        selectedDubbingSlugs[titleDubbingKey(titleSlug, effectiveSourceId)] = dubbingSlug.trim()
        persistPlaybackSelections()
        // Kodik dubbings are loaded per season, so only other sources reload the title.
        if (effectiveSourceId != "kodik") {
            loadTitle(slug = titleSlug, force = true, dubbingSlug = dubbingSlug)
        }
    }

    /**
     * For example, a blank source gives "slug:default".
     */
    private fun titleDubbingKey(
        titleSlug: String,
        sourceId: String,
    ): String = "$titleSlug:${sourceId.ifBlank { "default" }}"

    /**
     * Same fallback as dubbings; 0 is returned when no season was chosen.
     */
    fun preferredTitleSeasonId(
        titleSlug: String,
        sourceId: String = "default",
    ): Int = selectedSeasonIds[titleSeasonKey(titleSlug, sourceId)]
        ?: selectedSeasonIds[titleSlug].takeIf { sourceId == "default" }
        ?: 0

    fun selectTitleSeason(
        titleSlug: String,
        seasonId: Int,
        sourceId: String = "default",
    ) {
        // Season id 0 is accepted and stored.
        if (titleSlug.isBlank() || seasonId < 0) {
            return
        }
        selectedSeasonIds[titleSeasonKey(titleSlug, sourceId)] = seasonId
        persistPlaybackSelections()
    }

    private fun titleSeasonKey(
        titleSlug: String,
        sourceId: String,
    ): String = "$titleSlug:${sourceId.ifBlank { "default" }}"

    fun openPlayerEpisode(episodeId: Int) {
        // Ids of zero or below are ignored; 0 means no episode is open.
        if (episodeId > 0) {
            playerEpisodeId = episodeId
        }
    }

    fun clearPlayerEpisode() {
        playerEpisodeId = 0
    }

    fun requestWatchFocusEpisode(episodeId: Int) {
        // Negative ids become 0, which consumers treat as no request.
        pendingWatchFocusEpisodeId = episodeId.coerceAtLeast(0)
    }

    fun consumeWatchFocusEpisode(): Int =
        pendingWatchFocusEpisodeId.also {
            // Reset after reading, so each focus request is delivered once.
            pendingWatchFocusEpisodeId = 0
        }

    fun loadEpisode(
        episodeId: Int,
        force: Boolean = false,
    ) {
        // Only cached Data skips the fetch; Loading, Error and Idle all start a new request.
        if (!force && episodeDetails[episodeId] is AsyncState.Data) {
            return
        }
        // Polling for this episode is cancelled before the reload, and Loading is set
        // synchronously so observers see it at once.
        cancelEpisodeSourcesPolling(episodeId)
        episodeDetails[episodeId] = AsyncState.Loading
        viewModelScope.launch {
            val state =
                runApiCall(
                    onSuccess = { data: EpisodeDetailResponse ->
                        cacheTitle(data.title)
                        // Episode ids from one million up belong to the Kodik source.
                        val watchSourceId = if (episodeId >= 1_000_000) "kodik" else "default"
                        rememberTitlePlaybackSelection(
                            titleSlug = data.title.slug,
                            dubbingSlug = data.episode.dubbingSlug,
                            seasonId = data.episode.seasonId,
                            sourceId = watchSourceId,
                        )
                        val persisted = progressMap[data.title.slug]
                        val watchedSeconds = data.viewer.watchedSeconds
                        if (
                            viewerSession.authenticated &&
                            watchedSeconds > 0 &&
                            (persisted == null ||
                                persisted.episodeId == episodeId)
                        ) {
                            // Remote progress is written only for a signed-in viewer with some
                            // watched time, and only when the title has no saved progress or it
                            // already points at this episode, so another episode's progress is
                            // never overwritten. For example, 90 watched seconds becomes
                            // positionMs 90000.
                            upsertProgress(
                                titleSlug = data.title.slug,
                                episodeId = episodeId,
                                episodeName = data.episode.name,
                                positionMs = (watchedSeconds * 1000).toLong(),
                                remote = true,
                            )
                        }
                        if (data.viewer.saveRevision > 0) {
                            // A zero or negative revision leaves any earlier stored revision for
                            // this episode in place.
                            progressSaveRevisionMap[episodeId] = data.viewer.saveRevision
                        }
                        data
                    },
                ) {
                    api.fetchEpisode(episodeId, forceRefresh = force)
                }
            episodeDetails[episodeId] = state
        }
    }
}
