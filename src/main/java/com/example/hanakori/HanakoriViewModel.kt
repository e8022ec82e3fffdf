package com.example.hanakori

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.AppUpdateInfo
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.HanakoriApi
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.HomeResponse
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSourceEpisodesResponse
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.ViewerSessionResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private var appUpdateDownloadJob: Job? = null
    private var catalogFetchJob: Job? = null
    private var catalogFiltersHydrationJob: Job? = null
    private var catalogSearchJob: Job? = null
    private var onlinePresenceJob: Job? = null
    private var tvAuthPollingJob: Job? = null
    /**
     * Property initializers run in declaration order. The prefs handle and the key strings below
     * sit above every load* initializer, so anything those loaders read has to stay above them.
     */
    private val prefs = application.getSharedPreferences("hanakori_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val baseUrlKey = "base_url"
    private val favoritesKey = "favorite_slugs"
    private val progressKey = "watch_progress"
    private val watchedEpisodesKey = "watched_episodes"
    private val selectedDubbingSlugsKey = "selected_dubbing_slugs"
    private val selectedSeasonIdsKey = "selected_season_ids"
    private val preferredSourceIdsKey = "preferred_source_ids"
    private val dismissedUpdateArtifactKey = "dismissed_update_artifact"
    private val preferredQualityLabelKey = "preferred_quality_label"
    private val preferredQualityHeightKey = "preferred_quality_height"
    private val mobileAuthDeviceIdKey = "mobile_auth_device_id"
    private val mobileAuthNonceKey = "mobile_auth_nonce"
    private val mobileAuthRequestIdKey = "mobile_auth_request_id"
    private val onlineVisitorIdKey = "online_visitor_id"
    private val pushNotificationsEnabledKey = "episode_push_notifications_enabled"
    private val favoriteEpisodeNotificationsEnabledKey = "favorite_episode_notifications_enabled"
    private val newTitleNotificationsEnabledKey = "new_title_notifications_enabled"
    private val showDonghuaTabKey = "show_donghua_tab"
    private val showAnimeTabKey = "show_anime_tab"
    private val kodikMediaProxyEnabledKey = "kodik_media_proxy_enabled"
    /**
     * The client is built from loadBaseUrl() on its own. It does not read the baseUrl state below,
     * which is declared later and would not be set yet.
     */
    internal var apiClient: HanakoriApiClient = HanakoriApiFactory.create(application, loadBaseUrl())
    /**
     * This is "tv" on television devices and null everywhere else.
     */
    internal val playbackDeviceType: String? = if (isTelevisionDevice(application)) DEVICE_TV else null
    private val progressSaveRevisionMap = mutableMapOf<Int, Int>()
    private val appVersionCode: Int = currentAppVersionCode(application)
    private val appLastUpdateTime: Long = currentAppLastUpdateTime(application)
    val appVersionName: String = currentAppVersionName(application)
    var baseUrl by mutableStateOf(loadBaseUrl())
        private set
    var viewerSession by mutableStateOf(ViewerSessionResponse())
        private set
    var profileMediaBusy by mutableStateOf(false)
        private set
    var profileMediaMessage by mutableStateOf<String?>(null)
        private set
    var homeState by mutableStateOf<AsyncState<HomeResponse>>(AsyncState.Idle)
        private set
    var catalogState by mutableStateOf<AsyncState<CatalogResponse>>(AsyncState.Loading)
        private set
    var catalogRefreshing by mutableStateOf(false)
        private set
    var catalogQuery by mutableStateOf("")
        private set
    var catalogSort by mutableStateOf("")
        private set
    var selectedFilters by mutableStateOf<Map<String, List<String>>>(emptyMap())
        private set
    /**
     * The mutable backing state is private, and readers get read-only getters. Changes made here
     * still drive recomposition.
     */
    private var _showDonghuaTab by mutableStateOf(loadShowDonghuaTab())
    private var _showAnimeTab by mutableStateOf(loadShowAnimeTab())
    val showDonghuaTab: Boolean get() = _showDonghuaTab
    val showAnimeTab: Boolean get() = _showAnimeTab
    internal var _kodikMediaProxyEnabled by mutableStateOf(loadKodikMediaProxyEnabled())
        private set
    val kodikMediaProxyEnabled: Boolean get() = _kodikMediaProxyEnabled
    var catalogContentKind by mutableStateOf(initialCatalogContentKind())
        private set
    var favoriteSlugs by mutableStateOf(loadFavorites())
        private set
    var favoritesRefreshing by mutableStateOf(false)
        private set
    var progressMap by mutableStateOf(loadProgressMap())
        private set
    var watchedEpisodeIds by mutableStateOf(loadWatchedEpisodeIds())
        private set
    var availableAppUpdate by mutableStateOf<AppUpdateInfo?>(null)
        private set
    var playerEpisodeId by mutableStateOf(0)
        private set
    var pendingWatchFocusEpisodeId by mutableStateOf(0)
        private set
    var showAppUpdatePrompt by mutableStateOf(false)
        private set
    var appUpdateDownloadState by mutableStateOf(AppUpdateDownloadState())
        internal set
    var pushNotificationsEnabled by mutableStateOf(loadPushNotificationsEnabled())
        private set
    var favoriteEpisodeNotificationsEnabled by mutableStateOf(loadFavoriteEpisodeNotificationsEnabled())
        private set
    var newTitleNotificationsEnabled by mutableStateOf(loadNewTitleNotificationsEnabled())
        private set
    var tvAuthState by mutableStateOf<AsyncState<TvAuthStartResponse>>(AsyncState.Idle)
        private set
    val titleDetails = mutableStateMapOf<String, AsyncState<TitleDetailResponse>>()
    val episodeDetails = mutableStateMapOf<Int, AsyncState<EpisodeDetailResponse>>()
    val titleSources = mutableStateMapOf<String, AsyncState<TitleSourcesResponse>>()
    val titleCache = mutableStateMapOf<String, TitleSummary>()
    /**
     * These polling jobs are keyed by episode id, so each episode has at most one tracked job.
     */
    internal val episodeSourcePollingJobs = mutableMapOf<Int, Job>()
    private val selectedDubbingSlugs = loadStringMap(selectedDubbingSlugsKey).toMutableMap()
    private val selectedSeasonIds = loadIntMap(selectedSeasonIdsKey).toMutableMap()
    private val preferredSourceIds = loadStringMap(preferredSourceIdsKey).toMutableMap()
    private val catalogByKind = mutableStateMapOf<String, AsyncState<CatalogResponse>>()
    private val catalogFetchedAtByKind = mutableStateMapOf<String, Long>()
    private val catalogRequestKeyByKind = mutableStateMapOf<String, String>()
    private val catalogFiltersHydratedByKind = mutableStateMapOf<String, Boolean>()
    /**
     * Catalog responses count as fresh for 3 × 60,000 ms, which is 180,000 ms or three minutes.
     */
    private val catalogCacheTtlMs = 3 * 60_000L

    /**
     * Every property declared above this block is already initialized here. Keep new state that
     * refreshAll() or configureNotifications() read above this block.
     */
    init {
        configureNotifications()
        // Startup tasks run off the main thread, and nothing waits for them. refreshAll() below
        // starts without waiting for them to finish.
        viewModelScope.launch(Dispatchers.IO) {
            runStartupTasks(application)
        }
        refreshAll()
    }

    /**
     * These two maps are declared after the init block, and Kotlin runs initializers and init
     * blocks top to bottom. So they are still null while configureNotifications() and refreshAll()
     * run inside init, and anything reached synchronously from there must not touch them.
     */
    private val titleSourceEpisodes = mutableStateMapOf<String, AsyncState<TitleSourceEpisodesResponse>>()
    private val kodikSeasonDubbings = mutableStateMapOf<String, AsyncState<List<DubbingOption>>>()

    /**
     * This reads apiClient on every access. Once apiClient is reassigned, later calls go through
     * the new client, while earlier callers keep whatever api they already took.
     */
    internal val api: HanakoriApi
        get() = apiClient.api

    private suspend fun runStartupTasks(context: Context) {
        withContext(Dispatchers.IO) {
            // The download notification is cleared only when an update manifest URL is configured
            // at build time. A blank URL leaves it untouched.
            if (BuildConfig.HANAKORI_UPDATE_MANIFEST_URL.isNotBlank()) {
                NotificationHelper.cancelDownloadNotification(context)
            }
        }
    }

    companion object {
        private const val APP_UPDATE_APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val DEFAULT_BASE_URL = "https://anime-portal.example"
        private const val DEVICE_TV = "tv"
        /**
         * The online presence ping runs every 60,000 ms, which is once a minute.
         */
        private const val ONLINE_PING_INTERVAL_MS = 60_000L

        // Accepts a version 1-5 UUID as the stored online visitor id.
        private val ONLINE_VISITOR_ID_REGEX = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE,
        )
    }
}
