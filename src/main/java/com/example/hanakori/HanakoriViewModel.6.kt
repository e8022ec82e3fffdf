package com.example.hanakori

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.EpisodeDetailResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val kodikMediaProxyEnabledKey: String
    private val episodeDetails = mutableStateMapOf<Int, AsyncState<EpisodeDetailResponse>>()
    private val catalogByKind = mutableStateMapOf<String, AsyncState<CatalogResponse>>()
    private val catalogFetchedAtByKind = mutableStateMapOf<String, Long>()
    private val catalogRequestKeyByKind = mutableStateMapOf<String, String>()
    private val catalogFiltersHydratedByKind = mutableStateMapOf<String, Boolean>()
    private val catalogCacheTtlMs: Long

    private var catalogFetchJob: Job? = null
    private var catalogFiltersHydrationJob: Job? = null
    private var catalogSearchJob: Job? = null

    fun refreshCatalog(query: String = "", sort: String = "", filters: Map<String, List<String>> = getSelectedFilters(), showLoading: Boolean = false, forceRefresh: Boolean = false, light: Boolean? = null) {
        setCatalogQuery(query)
        setCatalogSort(sort)
        setSelectedFilters(filters)
        val useLight = light ?: (query.isBlank() && filters.values.all { it.isEmpty() })
        val requestCacheKey = buildCatalogRequestCacheKey(getCatalogContentKind(), query, sort, filters)
        
        // Marked unhydrated before the request when a light catalog was asked for; the success
        // handler may later set it back to true.
        catalogFiltersHydratedByKind[getCatalogContentKind()] = !useLight
        if (showLoading) setCatalogState(AsyncState.Loading) else setCatalogRefreshing(true)
        
        if (!forceRefresh) {
            val fetchedAt = catalogFetchedAtByKind[getCatalogContentKind()] ?: 0L
            val requestChanged = catalogRequestKeyByKind[getCatalogContentKind()] != requestCacheKey
            // A cache hit needs Data for this kind, the same request key, and an age under the
            // TTL. A missing timestamp counts as 0, so the age check fails.
            if (catalogByKind[getCatalogContentKind()] is AsyncState.Data && !requestChanged && (System.currentTimeMillis() - fetchedAt) < catalogCacheTtlMs) {
                if (!showLoading) setCatalogRefreshing(false)
                return
            }
        }
        
        // Cancels the earlier fetch so an older response cannot overwrite the state of a newer
        // request.
        catalogFetchJob?.cancel()
        catalogFetchJob = viewModelScope.launch {
            try {
                val state = runApiCall(
                    onSuccess = { response: CatalogResponse ->
                        setCatalogSort(response.sort)
                        setSelectedFilters(response.selectedFilters)
                        response.titles.forEach { cacheTitle(it) }
                        catalogByKind[getCatalogContentKind()] = AsyncState.Data(response)
                        catalogFetchedAtByKind[getCatalogContentKind()] = System.currentTimeMillis()
                        catalogRequestKeyByKind[getCatalogContentKind()] = requestCacheKey
                        if (!(useLight && catalogFiltersNeedHydration(response.filters))) {
                            catalogFiltersHydratedByKind[getCatalogContentKind()] = true
                        }
                        response
                    },
                ) { fetchCatalog(query = query, sort = sort, light = useLight, requestedFilters = filters) }
                setCatalogState(state)
            } finally {
                // Runs on success, failure and cancellation, so the refreshing indicator is always
                // cleared when loading was not shown.
                if (!showLoading) setCatalogRefreshing(false)
            }
        }
    }

    fun hydrateCatalogFilters() {
        // Only one hydration runs at a time; later calls return while one is active.
        if (catalogFiltersHydrationJob?.isActive == true) return
        val currentState = catalogByKind[getCatalogContentKind()] as? AsyncState.Data ?: return
        val filtersHydrated = catalogFiltersHydratedByKind[getCatalogContentKind()] == true
        // Skips the request when filters are already hydrated and the current filter set needs
        // nothing more.
        if (filtersHydrated && !catalogFiltersNeedHydration(currentState.value.filters)) return
        
        catalogFiltersHydrationJob = viewModelScope.launch {
            try {
                runApiCall(
                    onSuccess = { response: CatalogResponse ->
                        val current = catalogByKind[getCatalogContentKind()] as? AsyncState.Data
                        if (current != null) {
                            // Keeps the loaded titles and replaces only the filter-related fields
                            // from the filters response.
                            val next = current.value.copy(
                                resultsCount = response.resultsCount,
                                filters = response.filters,
                                selectedFilters = response.selectedFilters,
                                selectedFilterChips = response.selectedFilterChips,
                            )
                            setCatalogState(AsyncState.Data(next))
                            // The per-kind cache is updated along with the visible state, so
                            // switching kinds later restores the hydrated filters.
                            catalogByKind[getCatalogContentKind()] = AsyncState.Data(next)
                            catalogFiltersHydratedByKind[getCatalogContentKind()] = true
                        }
                        response
                    },
                ) { fetchCatalogFilters() }
            } finally {
                catalogFiltersHydrationJob = null
            }
        }
    }

    fun selectContentKind(kind: String, allowBothKinds: Boolean = false) {
        // A hidden kind is redirected to the other kind, but only when that other tab is visible;
        // allowBothKinds skips this.
        val safeKind = if (allowBothKinds) kind else when {
            kind == "donghua" && !get_showDonghuaTab() && get_showAnimeTab() -> "anime"
            kind == "anime" && !get_showAnimeTab() && get_showDonghuaTab() -> "donghua"
            else -> kind
        }
        if (getCatalogContentKind() == safeKind) return
        setCatalogContentKind(safeKind)
        
        val cachedState = catalogByKind[safeKind]
        if (cachedState is AsyncState.Data) {
            setCatalogState(cachedState)
            setCatalogSort(cachedState.value.sort)
            setSelectedFilters(cachedState.value.selectedFilters)
            val fetchedAt = catalogFetchedAtByKind[safeKind] ?: 0L
            // Stale cached data is shown first and then refreshed without a loading screen.
            if ((System.currentTimeMillis() - fetchedAt) >= catalogCacheTtlMs) {
                refreshCatalog(showLoading = false)
            }
        } else {
            // With no cached data, the query and filters are reset before a full loading fetch.
            setCatalogQuery("")
            setSelectedFilters(emptyMap())
            setCatalogState(AsyncState.Loading)
            refreshCatalog(showLoading = true)
        }
    }

    fun setShowDonghuaTab(show: Boolean) {
        set_showDonghuaTab(show)
        if (!show && getCatalogContentKind() == "donghua" && get_showAnimeTab()) {
            selectContentKind("anime")
        }
        // Hiding the last visible tab is undone, so at least one tab stays shown.
        if (!show && !get_showAnimeTab()) {
            set_showDonghuaTab(true)
        }
        persistCatalogTabVisibility()
    }

    fun setShowAnimeTab(show: Boolean) {
        set_showAnimeTab(show)
        if (!show && getCatalogContentKind() == "anime" && get_showDonghuaTab()) {
            selectContentKind("donghua")
        }
        if (!show && !get_showDonghuaTab()) {
            set_showAnimeTab(true)
        }
        persistCatalogTabVisibility()
    }

    fun setKodikMediaProxyEnabled(enabled: Boolean) {
        // Returns early when nothing changed, which avoids a prefs write and dropping cached
        // details.
        if (get_kodikMediaProxyEnabled() == enabled) return
        set_kodikMediaProxyEnabled(enabled)
        prefs.edit().putBoolean(kodikMediaProxyEnabledKey, enabled).apply()
        // Drops cached episode details with keys at or above 1_000_000, so they load again under
        // the new setting.
        episodeDetails.keys.filter { it >= 1_000_000 }.forEach { episodeDetails.remove(it) }
    }

    fun updateQuery(query: String) {
        setCatalogQuery(query)
        catalogSearchJob?.cancel()
        catalogSearchJob = viewModelScope.launch {
            // Debounces typing: each call cancels the pending search, so only a query left
            // unchanged for 350 ms is fetched.
            kotlinx.coroutines.delay(350)
            refreshCatalog(query = query, showLoading = false)
        }
    }

    fun updateSort(sort: String) {
        setCatalogSort(sort)
        refreshCatalog(sort = sort)
    }

    fun applyCatalogFilters(filters: Map<String, List<String>>, sort: String) {
        refreshCatalog(sort = sort, filters = filters)
    }

}
