package com.example.hanakori

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.SelectedFilterChip
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSourceEpisodesResponse
import com.example.hanakori.data.TitleSourcesResponse
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    val titleDetails = mutableStateMapOf<String, AsyncState<TitleDetailResponse>>()
    val titleSources = mutableStateMapOf<String, AsyncState<TitleSourcesResponse>>()
    private val titleSourceEpisodes = mutableStateMapOf<String, AsyncState<TitleSourceEpisodesResponse>>()
    fun applyCatalogFilterChip(chip: SelectedFilterChip) {
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        // The new map holds only this chip's category, and the query and sort are reset. A
        // single-value category replaces its value; otherwise the value is appended.
        val selectedFilters = if (!catalogFilterAllowsMultipleValues((catalogState as? AsyncState.Data<CatalogResponse>)?.value?.filters.orEmpty().firstOrNull { it.slug == chip.categorySlug }?.type.orEmpty())) {
            mapOf(chip.categorySlug to listOf(chip.valueSlug))
        } else {
            // distinct keeps a re-applied chip from being listed twice.
            mapOf(chip.categorySlug to (this.selectedFilters[chip.categorySlug].orEmpty() + chip.valueSlug).distinct())
        }
        refreshCatalog(query = "", sort = "", filters = selectedFilters)
    }
    fun removeCatalogFilterChip(chip: SelectedFilterChip) {
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        val nextFilters = selectedFilters.toMutableMap()
        val nextValues = nextFilters[chip.categorySlug].orEmpty().filterNot { it == chip.valueSlug }
        if (nextValues.isEmpty()) nextFilters.remove(chip.categorySlug) else nextFilters[chip.categorySlug] = nextValues
        refreshCatalog(filters = nextFilters)
    }
    fun toggleFilter(groupSlug: String, optionSlug: String, allowsMultiple: Boolean) {
        val nextFilters = selectedFilters.toMutableMap()
        val nextValues = nextFilters[groupSlug].orEmpty().toMutableList()
        if (nextValues.contains(optionSlug)) nextValues.remove(optionSlug)
        else { if (!allowsMultiple) nextValues.clear(); nextValues.add(optionSlug) }
        // An emptied group is removed, so the map never holds empty lists.
        if (nextValues.isEmpty()) nextFilters.remove(groupSlug) else nextFilters[groupSlug] = nextValues.distinct()
        refreshCatalog(filters = nextFilters)
    }
    fun clearFilters() {
        selectedFilters = emptyMap()
        catalogQuery = ""
        // Query and filters are cleared, but the current sort is kept.
        refreshCatalog(query = "", sort = catalogSort, filters = emptyMap())
    }
    fun loadTitle(slug: String, force: Boolean = false, dubbingSlug: String? = null) {
        // Returns early only when both detail and sources are loaded. If either is missing, both
        // are marked Loading and fetched again.
        if (!force && titleDetails[slug] is AsyncState.Data && titleSources[slug] is AsyncState.Data) return
        // An explicit dubbingSlug takes priority over the remembered preference. The result is
        // trimmed before the request.
        val requestedDubbingSlug = (dubbingSlug ?: preferredDubbingSlug(slug, "default")).trim()
        titleDetails[slug] = AsyncState.Loading
        titleSources[slug] = AsyncState.Loading
        viewModelScope.launch {
            // One call fills both maps. Every outcome is written to both, so detail and sources
            // never disagree on state.
            when (val result = runApiCall({ it }) { loadTitlePageResult(slug, requestedDubbingSlug) }) {
                is AsyncState.Data -> {
                    titleDetails[slug] = AsyncState.Data(applyTitleDetailSideEffects(slug, result.value.detail))
                    titleSources[slug] = AsyncState.Data(result.value.sources)
                }
                is AsyncState.Error -> {
                    titleDetails[slug] = result
                    titleSources[slug] = result
                }
                AsyncState.Loading -> {
                    titleDetails[slug] = AsyncState.Loading
                    titleSources[slug] = AsyncState.Loading
                }
                AsyncState.Idle -> {
                    titleDetails[slug] = AsyncState.Idle
                    titleSources[slug] = AsyncState.Idle
                }
            }
        }
    }
    private fun applyTitleDetailSideEffects(slug: String, detail: TitleDetailResponse): TitleDetailResponse {
        cacheTitle(detail.title)
        // Falls back to the requested slug when the response slug is blank.
        val resolvedSlug = detail.title.slug.ifBlank { slug }
        // A dubbing is stored only if none is remembered yet. The choice order is: the one
        // matching selectedDubbingId, then the default one, then the first one. Blank slugs are
        // never stored.
        if (preferredDubbingSlug(resolvedSlug, "default").isBlank()) {
            val selectedDubbing = detail.dubbings.firstOrNull { it.id == detail.selectedDubbingId } ?: detail.dubbings.firstOrNull { it.isDefault } ?: detail.dubbings.firstOrNull()
            selectedDubbing?.slug?.takeIf { it.isNotBlank() }?.let { rememberTitlePlaybackSelection(resolvedSlug, it) }
        }
        val episodes = detail.episodes
        val hasLocalProgress = progressMap[detail.title.slug] != null
        val shouldLoadProgress = episodes.isNotEmpty() && !hasLocalProgress && detail.viewer.authenticated && detail.title.slug.isNotBlank()
        if (shouldLoadProgress) {
            progressMap = progressMap
        }
        return detail
    }
    fun loadTitleSources(slug: String, force: Boolean = false) {
        if (!force && titleSources[slug] is AsyncState.Data) return
        titleSources[slug] = AsyncState.Loading
        val target = titleSources
        viewModelScope.launch {
            target[slug] = runApiCall({ it }) { loadTitleSourcesResult(slug) }
        }
    }
    /**
     * Key parts are joined with ':'. A season is added only when it is above zero, and a dubbing
     * only when it is non-blank after trimming. For example, slug "a", source "7", season 2 and
     * dubbing " x " give "a:7:s2:dx". Null or 0 seasons give the same key.
     */
    private fun titleSourceEpisodesCacheKey(slug: String, sourceId: String, seasonNumber: Int? = null, dubbingName: String? = null): String = buildString { append(slug); append(':'); append(sourceId); if (seasonNumber != null && seasonNumber > 0) { append(":s"); append(seasonNumber) }; val dubbingKey = dubbingName?.trim().orEmpty(); if (dubbingKey.isNotBlank()) { append(":d"); append(dubbingKey) } }
    fun loadTitleSourceEpisodes(slug: String, sourceId: String, seasonNumber: Int? = null, dubbingName: String? = null, force: Boolean = false) {
        val cacheKey = titleSourceEpisodesCacheKey(slug, sourceId, seasonNumber, dubbingName)
        if (!force && titleSourceEpisodes[cacheKey] is AsyncState.Data) return
        titleSourceEpisodes[cacheKey] = AsyncState.Loading
        val target = titleSourceEpisodes
        viewModelScope.launch {
            target[cacheKey] = runApiCall({ it }) { loadTitleSourceEpisodesResult(slug, sourceId, seasonNumber, dubbingName) }
        }
    }
}
