/*
 * Holds the app's screen state and talks to the backend through the HanakoriApi held by apiClient,
 * keeping user choices in SharedPreferences. Public methods start coroutines in viewModelScope,
 * and results land in Compose snapshot state or state maps that the UI reads: session, catalog,
 * titles, episodes, favorites, progress and update downloads. The catalog is cached per content
 * kind with a request key and a three-minute lifetime. Episodes are cached by id and can be polled
 * until playback qualities appear. Sign-in runs either as a browser round trip checked against a
 * stored nonce and request id, or as a TV pairing loop that polls until the backend approves.
 */
package com.example.hanakori

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.AppUpdateInfo
import com.example.hanakori.data.AuthClaimRequest
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.EpisodeScreenshotSaveRequest
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.HanakoriApi
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.HomeResponse
import com.example.hanakori.data.OnlinePingRequest
import com.example.hanakori.data.PlaybackProgress
import com.example.hanakori.data.SaveEpisodeProgressRequest
import com.example.hanakori.data.SelectedFilterChip
import com.example.hanakori.data.TitleCommentCreateRequest
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSourceEpisodesResponse
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.TvAuthPollRequest
import com.example.hanakori.data.TvAuthStartRequest
import com.example.hanakori.data.TvAuthStartResponse
import com.example.hanakori.data.ViewerSessionResponse
import com.example.hanakori.data.ViewerUser
import com.example.hanakori.data.ensureTrailingSlash
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every state field below is snapshot state or a state map, so writes from the coroutines started
 * here are seen by the Compose screens that read them.
 */
class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each job handle lets a newer request cancel or skip the one still running, so only the
     * latest result is written to state.
     */
    private var appUpdateDownloadJob: Job? = null
    private var catalogFetchJob: Job? = null
    private var catalogFiltersHydrationJob: Job? = null
    private var catalogSearchJob: Job? = null
    private var onlinePresenceJob: Job? = null
    private var tvAuthPollingJob: Job? = null
    /**
     * One private preferences file holds every locally kept value; the keys below name its
     * entries.
     */
    private val prefs = application.getSharedPreferences("hanakori_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    // SharedPreferences keys.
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
     * Replaced by updateBaseUrl; loadBaseUrl also deletes any stored custom address before the
     * client is built.
     */
    internal var apiClient: HanakoriApiClient = HanakoriApiFactory.create(application, loadBaseUrl())
    /**
     * Set to "tv" on television devices and null elsewhere; it is passed with episode source
     * requests.
     */
    internal val playbackDeviceType: String? = if (isTelevisionDevice(application)) DEVICE_TV else null
    // Per-episode counter sent with each progress save so the server can drop stale updates.
    private val progressSaveRevisionMap = mutableMapOf<Int, Int>()
    private val appVersionCode: Int = currentAppVersionCode(application)
    /**
     * Install time of the running build, which checkForAppUpdate compares with an update's file
     * time.
     */
    private val appLastUpdateTime: Long = currentAppLastUpdateTime(application)
    val appVersionName: String = currentAppVersionName(application)
    /**
     * Always ends with a slash, so createMobileAuthStartUrl can append a path to it directly.
     */
    var baseUrl by mutableStateOf(loadBaseUrl())
        private set
    var viewerSession by mutableStateOf(ViewerSessionResponse())
        private set
    var profileMediaBusy by mutableStateOf(false)
        private set
    var profileMediaMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Idle until refreshHome sets it.
     */
    var homeState by mutableStateOf<AsyncState<HomeResponse>>(AsyncState.Idle)
        private set
    /**
     * Starts as Loading because init calls refreshAll, which fetches the catalog at once.
     */
    var catalogState by mutableStateOf<AsyncState<CatalogResponse>>(AsyncState.Loading)
        private set
    var catalogRefreshing by mutableStateOf(false)
        private set
    var catalogQuery by mutableStateOf("")
        private set
    var catalogSort by mutableStateOf("")
        private set
    /**
     * Maps a filter category slug to its chosen value slugs; a category with no entry is
     * unfiltered.
     */
    var selectedFilters by mutableStateOf<Map<String, List<String>>>(emptyMap())
        private set
    /**
     * The two tab flags are written only through setShowDonghuaTab and setShowAnimeTab, which keep
     * at least one of them true.
     */
    private var _showDonghuaTab by mutableStateOf(loadShowDonghuaTab())
    private var _showAnimeTab by mutableStateOf(loadShowAnimeTab())
    val showDonghuaTab: Boolean get() = _showDonghuaTab
    val showAnimeTab: Boolean get() = _showAnimeTab
    private var _kodikMediaProxyEnabled by mutableStateOf(loadKodikMediaProxyEnabled())
    val kodikMediaProxyEnabled: Boolean get() = _kodikMediaProxyEnabled
    /**
     * Must stay declared after the tab flags, because initialCatalogContentKind reads them while
     * properties are being initialized in order.
     */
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
    /**
     * Zero means no episode is open in the player; openPlayerEpisode ignores ids that are not
     * positive.
     */
    var playerEpisodeId by mutableStateOf(0)
        private set
    var pendingWatchFocusEpisodeId by mutableStateOf(0)
        private set
    var showAppUpdatePrompt by mutableStateOf(false)
        internal set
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
    var sessionState by mutableStateOf<AsyncState<ViewerSessionResponse>>(AsyncState.Idle)
        private set
    var selectedTitle by mutableStateOf<TitleSummary?>(null)
        private set
    var selectedEpisode by mutableStateOf<EpisodeSummary?>(null)
        private set
    var page by mutableStateOf(Page.Home)
        private set
    /**
     * Title detail and source states are keyed by title slug; loadTitle writes both maps from one
     * request.
     */
    val titleDetails = mutableStateMapOf<String, AsyncState<TitleDetailResponse>>()
    /**
     * Keyed by episode id; ids of one million and above are treated as the second source in
     * loadEpisode and setKodikMediaProxyEnabled.
     */
    val episodeDetails = mutableStateMapOf<Int, AsyncState<EpisodeDetailResponse>>()
    val titleSources = mutableStateMapOf<String, AsyncState<TitleSourcesResponse>>()
    val titleCache = mutableStateMapOf<String, TitleSummary>()
    /**
     * At most one live polling job per episode id; finished jobs stay in the map until replaced or
     * removed by cancelEpisodeSourcesPolling.
     */
    internal val episodeSourcePollingJobs = mutableMapOf<Int, Job>()
    /**
     * Keys are "titleSlug:sourceId", and a bare title slug is still read as a fallback for the
     * "default" source.
     */
    private val selectedDubbingSlugs = loadStringMap(selectedDubbingSlugsKey).toMutableMap()
    private val selectedSeasonIds = loadIntMap(selectedSeasonIdsKey).toMutableMap()
    private val preferredSourceIds = loadStringMap(preferredSourceIdsKey).toMutableMap()
    /**
     * Per content kind: the last catalog result, when it was fetched, the request key it answered,
     * and whether its full filter list is loaded.
     */
    private val catalogByKind = mutableStateMapOf<String, AsyncState<CatalogResponse>>()
    private val catalogFetchedAtByKind = mutableStateMapOf<String, Long>()
    private val catalogRequestKeyByKind = mutableStateMapOf<String, String>()
    private val catalogFiltersHydratedByKind = mutableStateMapOf<String, Boolean>()
    /**
     * 3 × 60,000 = 180,000 ms; a cached catalog for the same request key is reused for three
     * minutes.
     */
    private val catalogCacheTtlMs = 3 * 60_000L

    /**
     * Properties declared after this block are not yet initialized while it runs, so nothing
     * started here may touch them before its first suspension.
     */
    init {
        configureNotifications()
        viewModelScope.launch(Dispatchers.IO) {
            runStartupTasks(application)
        }
        refreshAll()
    }

    /**
     * The episode-list and season-dubbing caches are keyed by strings built in
     * titleSourceEpisodesCacheKey and loadKodikSeasonDubbings.
     */
    private val titleSourceEpisodes = mutableStateMapOf<String, AsyncState<TitleSourceEpisodesResponse>>()
    private val kodikSeasonDubbings = mutableStateMapOf<String, AsyncState<List<DubbingOption>>>()

    /**
     * Reads apiClient on every access, so calls made after updateBaseUrl go to the new client.
     */
    internal val api: HanakoriApi
        get() = apiClient.api

    /**
     * Clears a leftover download notification only when an update manifest URL is configured, then
     * uploads stored crash reports through the current API.
     */
    private suspend fun runStartupTasks(context: Context) {
        withContext(Dispatchers.IO) {
            if (BuildConfig.HANAKORI_UPDATE_MANIFEST_URL.isNotBlank()) {
                NotificationHelper.cancelDownloadNotification(context)
            }
            RemoteCrashReporter.sendPendingReports(context, api)
        }
    }

    fun setOnlinePresenceActive(active: Boolean) {
        if (active) startOnlinePresence() else stopOnlinePresence()
    }

    /**
     * Returns early while a loop is running, so repeated calls never start a second ping loop.
     */
    private fun startOnlinePresence() {
        if (onlinePresenceJob?.isActive == true) return
        // Ping once a minute for as long as the job is active; failed pings are ignored.
        onlinePresenceJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Each ping reads the visitor id again, which onlineVisitorId creates on first
                // use.
                runCatching { api.pingOnline(OnlinePingRequest(visitorId = onlineVisitorId())) }
                delay(ONLINE_PING_INTERVAL_MS)
            }
        }
    }

    private fun stopOnlinePresence() {
        onlinePresenceJob?.cancel()
        onlinePresenceJob = null
    }

    /**
     * A stored value is reused only when it matches the UUID pattern after trimming and
     * lowercasing; anything else is replaced by a fresh random UUID, which is saved.
     */
    private fun onlineVisitorId(): String {
        val existing = prefs.getString(onlineVisitorIdKey, "").orEmpty().trim().lowercase()
        if (ONLINE_VISITOR_ID_REGEX.matches(existing)) return existing
        val next = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(onlineVisitorIdKey, next).apply()
        return next
    }

    /**
     * The session, catalog and update check run as independent coroutines with no fixed completion
     * order.
     */
    fun refreshAll() {
        refreshSession()
        refreshCatalog(catalogQuery, catalogSort, selectedFilters)
        checkForAppUpdate()
    }

    /**
     * Sets an empty HomeResponse without a network call.
     */
    fun refreshHome() {
        homeState = AsyncState.Data(HomeResponse())
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            runCatching { api.getAppUpdate() }
                .onSuccess { update ->
                    // The file time must be positive and newer than appLastUpdateTime. For
                    // example, fileUpdatedAt 1000 with appLastUpdateTime 2000 offers nothing.
                    val available = update.available &&
                        update.downloadUrl.isNotBlank() &&
                        update.fileUpdatedAt > 0L &&
                        update.fileUpdatedAt > appLastUpdateTime
                    availableAppUpdate = if (available) update else null
                    val dismissedArtifact = prefs.getString(dismissedUpdateArtifactKey, "").orEmpty()
                    // Forced updates always prompt; other updates prompt unless their artifactKey
                    // equals the one saved by dismissAppUpdatePrompt.
                    showAppUpdatePrompt = available && (update.force || update.artifactKey != dismissedArtifact)
                }
                .onFailure {
                    availableAppUpdate = null
                    showAppUpdatePrompt = false
                }
        }
    }

    /**
     * onComplete runs after success and after failure alike, so callers can always clear their
     * waiting state.
     */
    fun refreshSession(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            sessionState = AsyncState.Loading
            runCatching { api.getSession() }
                .onSuccess {
                    applyViewerSession(it)
                    onComplete?.invoke()
                }
                .onFailure {
                    // A failed session load resets the viewer to an empty session, stops the
                    // presence pings and returns navigation to Home with nothing selected.
                    sessionState = AsyncState.Error(it.message ?: "Unknown error")
                    viewerSession = ViewerSessionResponse()
                    setOnlinePresenceActive(active = false)
                    selectedTitle = null
                    selectedEpisode = null
                    page = Page.Home
                    onComplete?.invoke()
                }
        }
    }

    /**
     * The callback is checked against the nonce and request id saved by createMobileAuthStartUrl;
     * a null parse reports the claim error without any network call.
     */
    fun completeExternalAuth(uriString: String, onComplete: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        val expectedNonce = prefs.getString(mobileAuthNonceKey, "").orEmpty()
        val expectedRequestId = prefs.getString(mobileAuthRequestIdKey, "").orEmpty()
        val parsed = parseMobileAuthCallback(uriString, expectedNonce, expectedRequestId)
        if (parsed == null) {
            onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
            return
        }
        viewModelScope.launch {
            runCatching {
                // A legacy callback sends its value as code; any other sends it as claimToken,
                // leaving the other field empty.
                api.claimSession(
                    AuthClaimRequest(
                        code = if (parsed.legacy) parsed.code else "",
                        claimToken = if (parsed.legacy) "" else parsed.code,
                        deviceId = mobileAuthDeviceId(),
                        clientNonce = parsed.nonce,
                        requestId = parsed.requestId
                    )
                )
            }.onSuccess {
                // The stored nonce and request id are removed after success and failure alike, so
                // each stored pair is used for one claim attempt only.
                prefs.edit()
                    .remove(mobileAuthNonceKey)
                    .remove(mobileAuthRequestIdKey)
                    .apply()
                applyViewerSession(it)
                // A reply that is not authenticated still replaces the viewer session but is
                // reported through onError.
                if (it.authenticated) onComplete?.invoke() else onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
            }.onFailure {
                prefs.edit()
                    .remove(mobileAuthNonceKey)
                    .remove(mobileAuthRequestIdKey)
                    .apply()
                onError?.invoke(it.message ?: getApplication<Application>().getString(R.string.auth_claim_error))
            }
        }
    }

    /** Starts the TV device-pair flow, polls until backend approval, and stores the resulting session. */
    fun startTvAuthPairing() {
        // Cancelling the previous job first means only one pairing loop can ever write
        // tvAuthState.
        tvAuthPollingJob?.cancel()
        tvAuthState = AsyncState.Loading

        val deviceId = mobileAuthDeviceId()
        // Each UUID string has 36 characters, so nonce and requestId are 72 characters each.
        val nonce = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString() + UUID.randomUUID().toString()

        tvAuthPollingJob = viewModelScope.launch {
            try {
                val start = api.startTvAuth(
                    TvAuthStartRequest(
                        deviceId = deviceId,
                        nonce = nonce,
                        requestId = requestId,
                    ),
                )
                // The start is accepted only with status "pending" and a non-blank pairing URL and
                // poll token; otherwise the thrown error ends in the generic pairing error state
                // below.
                if (start.status != "pending" || start.pairingUrl.isBlank() || start.pollToken.isBlank()) {
                    throw IllegalStateException(start.error.ifBlank { "invalid_pairing" })
                }

                tvAuthState = AsyncState.Data(start)
                // The server interval is clamped to 1–10 seconds: 0 becomes 1,000 ms and 30
                // becomes 10,000 ms.
                val pollIntervalMs = start.pollInterval.coerceIn(1, 10).toLong() * 1_000L
                // Waiting one interval before the first poll gives the user time to open the
                // pairing URL.
                delay(pollIntervalMs)

                while (true) {
                    val poll = api.pollTvAuth(
                        TvAuthPollRequest(
                            pollToken = start.pollToken,
                            deviceId = deviceId,
                            nonce = nonce,
                            requestId = requestId,
                        ),
                    )
                    // Polling continues only on "pending"; "expired" sets its own message, and any
                    // unknown status throws into the generic error.
                    when (poll.status) {
                        "pending" -> delay(pollIntervalMs)
                        "expired" -> {
                            tvAuthState = AsyncState.Error(getApplication<Application>().getString(R.string.auth_tv_expired))
                            return@launch
                        }
                        "approved" -> {
                            // Approval without an authenticated session counts as a failure
                            // instead of being applied.
                            val session = poll.session
                            if (session?.authenticated != true) {
                                throw IllegalStateException("invalid_session")
                            }
                            applyViewerSession(session)
                            return@launch
                        }
                        else -> throw IllegalStateException(poll.error.ifBlank { "invalid_pairing" })
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job, as cancelTvAuthPairing does, ends it
                // quietly instead of showing an error.
                throw e
            } catch (_: Exception) {
                // Every other exception, network or validation, shows the same pairing error text.
                tvAuthState = AsyncState.Error(getApplication<Application>().getString(R.string.auth_tv_pairing_error))
            }
        }
    }

    fun cancelTvAuthPairing() {
        tvAuthPollingJob?.cancel()
        tvAuthPollingJob = null
        // Once signed in, the last pairing state is left in place rather than reset to Idle.
        if (!viewerSession.authenticated) {
            tvAuthState = AsyncState.Idle
        }
    }

    /** Builds the web mobile-auth start URL and stores the nonce and request id it carries. */
    fun createMobileAuthStartUrl(): String {
        // Saved before the URL is returned so completeExternalAuth can later compare the callback
        // with these exact values.
        val nonce = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        prefs.edit()
            .putString(mobileAuthNonceKey, nonce)
            .putString(mobileAuthRequestIdKey, requestId)
            .apply()
        // Each query value is URL-encoded with UTF-8 so reserved characters in the app link or ids
        // cannot break the query string.
        val appRedirect = URLEncoder.encode(
            MOBILE_AUTH_APP_LINK,
            StandardCharsets.UTF_8,
        )
        val deviceId = URLEncoder.encode(mobileAuthDeviceId(), StandardCharsets.UTF_8)
        val encodedNonce = URLEncoder.encode(nonce, StandardCharsets.UTF_8)
        val encodedRequestId = URLEncoder.encode(requestId, StandardCharsets.UTF_8)
        return "${baseUrl}videos/mobile/auth/start?app_redirect=$appRedirect&device_id=$deviceId&nonce=$encodedNonce&request_id=$encodedRequestId"
    }

    /** Returns the stored device id, creating and saving a new one when none exists yet. */
    private fun mobileAuthDeviceId(): String {
        // The id is created once and then reused for every later sign-in, TV or browser.
        val existing = prefs.getString(mobileAuthDeviceIdKey, "").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        prefs.edit().putString(mobileAuthDeviceIdKey, created).apply()
        return created
    }

    /**
     * The CSRF token is saved on every call; favorites and progress are replaced from the server
     * only for an authenticated session, and otherwise local values stay.
     */
    private suspend fun applyViewerSession(session: ViewerSessionResponse) {
        viewerSession = session
        apiClient.cookieStore.saveCsrfToken(session.csrfToken)

        if (session.authenticated) {
            favoriteSlugs = session.favoriteTitleSlugs.toSet()
            // associateBy keeps the last entry per title slug, so a title with several progress
            // rows keeps only the last one.
            progressMap = session.progress.associateBy { it.titleSlug }
            persistViewerState()
            // Loads favorite title summaries into titleCache so favoriteTitles can list them.
            refreshFavoritesCache()
        }
    }

    /**
     * Selects the endpoint and the success and error texts in uploadProfileMedia.
     */
    private enum class ProfileMediaKind {
        Avatar,
        Cover,
    }

    /**
     * Cookies and the CSRF token are cleared only after the server confirms logout; on failure the
     * local session stays intact.
     */
    fun logout(
        onComplete: (() -> Unit)?,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            runCatching { api.logout() }
                .onSuccess {
                    apiClient.cookieJar.clear()
                    apiClient.cookieStore.clearCsrfToken()
                    viewerSession = ViewerSessionResponse()
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    onError(throwable.message ?: getApplication<Application>().getString(R.string.auth_logout_error))
                }
        }
    }

    fun clearProfileMediaMessage() {
        profileMediaMessage = null
    }

    fun uploadProfileAvatar(uri: Uri, onComplete: (() -> Unit)? = null) {
        uploadProfileMedia(ProfileMediaKind.Avatar, uri, onComplete)
    }

    fun uploadProfileCover(uri: Uri, onComplete: (() -> Unit)? = null) {
        uploadProfileMedia(ProfileMediaKind.Cover, uri, onComplete)
    }

    fun clearProfileCover(onComplete: (() -> Unit)? = null) {
        // profileMediaBusy lets only one profile edit run at a time; a call made while one is
        // running is ignored.
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            runCatching {
                // Sends a single "clear" form field with value "1" as the request body.
                api.clearProfileCover(MultipartBody.Part.createFormData("clear", "1"))
            }
                .onSuccess { response ->
                    if (!response.success) {
                        profileMediaMessage = response.error.ifBlank {
                            getApplication<Application>().getString(R.string.profile_cover_update_error)
                        }
                        return@onSuccess
                    }
                    // An empty cover URL removes the cover locally.
                    applyProfileUserUpdate(
                        remoteUser = response.user,
                        avatar = null,
                        coverUrl = "",
                    )
                    profileMediaMessage = getApplication<Application>().getString(R.string.profile_cover_cleared)
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    profileMediaMessage = throwable.message
                        ?: getApplication<Application>().getString(R.string.profile_cover_update_error)
                }
            // return@onSuccess leaves only the lambda, so this reset runs after every outcome.
            profileMediaBusy = false
        }
    }

    fun updateProfileInfo(nickname: String, bio: String, onComplete: (() -> Unit)? = null) {
        updateProfileText(
            nickname = nickname,
            bio = bio,
            updateNickname = true,
            updateBio = true,
            onComplete = onComplete,
        )
    }

    /**
     * Only the fields whose update flag is set are sent, and only those fields are taken from the
     * reply.
     */
    private fun updateProfileText(
        nickname: String?,
        bio: String?,
        updateNickname: Boolean,
        updateBio: Boolean,
        onComplete: (() -> Unit)? = null,
    ) {
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            // An update flag with a null value sends an empty string for that field.
            val fields = buildMap {
                if (updateNickname) put("nickname", nickname.orEmpty())
                if (updateBio) put("bio", bio.orEmpty())
            }
            runCatching { api.updateProfileText(fields) }
                .onSuccess { response ->
                    if (!response.success) {
                        profileMediaMessage = response.error.ifBlank {
                            getApplication<Application>().getString(R.string.profile_info_update_error)
                        }
                        return@onSuccess
                    }
                    // takeIf turns the reply's nickname or bio into null when not requested, and
                    // null keeps the current value in applyProfileUserUpdate.
                    applyProfileUserUpdate(
                        remoteUser = response.user,
                        avatar = null,
                        coverUrl = null,
                        nickname = response.nickname.takeIf { updateNickname },
                        bio = response.bio.takeIf { updateBio },
                    )
                    profileMediaMessage = getApplication<Application>().getString(R.string.profile_info_updated)
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    profileMediaMessage = throwable.message
                        ?: getApplication<Application>().getString(R.string.profile_info_update_error)
                }
            profileMediaBusy = false
        }
    }

    /**
     * The image part is built on Dispatchers.IO because it reads the picked content; read errors
     * land in onFailure like network errors.
     */
    private fun uploadProfileMedia(
        kind: ProfileMediaKind,
        uri: Uri,
        onComplete: (() -> Unit)? = null,
    ) {
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            val result = runCatching {
                val part = withContext(Dispatchers.IO) {
                    buildProfileMediaPart(uri)
                }
                when (kind) {
                    ProfileMediaKind.Avatar -> api.uploadProfileAvatar(part)
                    ProfileMediaKind.Cover -> api.uploadProfileCover(part)
                }
            }
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        // A blank avatar in the reply keeps the current one, and a cover URL is
                        // applied only for a cover upload.
                        applyProfileUserUpdate(
                            remoteUser = response.user,
                            avatar = response.avatar.takeIf { it.isNotBlank() },
                            coverUrl = if (kind == ProfileMediaKind.Cover) response.coverUrl else null,
                        )
                        profileMediaMessage = when (kind) {
                            ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_updated)
                            ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_updated)
                        }
                        onComplete?.invoke()
                    } else {
                        profileMediaMessage = response.error.ifBlank {
                            when (kind) {
                                ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_update_error)
                                ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_update_error)
                            }
                        }
                    }
                },
                onFailure = { error ->
                    profileMediaMessage = error.message ?: when (kind) {
                        ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_update_error)
                        ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_update_error)
                    }
                }
            )
            profileMediaBusy = false
        }
    }

    // Falls back to a session refresh when no user is known.
    private suspend fun applyProfileUserUpdate(
        remoteUser: ViewerUser?,
        avatar: String?,
        coverUrl: String?,
        nickname: String? = null,
        bio: String? = null,
    ) {
        val current = viewerSession
        val source = remoteUser ?: current.user
        // A null argument keeps the field of the source user, while an empty string overwrites it;
        // clearProfileCover relies on this to remove the cover.
        val updatedUser = source?.copy(
            avatar = avatar ?: source.avatar,
            coverUrl = coverUrl ?: source.coverUrl,
            nickname = nickname ?: source.nickname,
            bio = bio ?: source.bio,
        )
        if (updatedUser != null) {
            viewerSession = current.copy(
                user = updatedUser,
            )
            persistViewerState()
        } else {
            refreshSession()
        }
    }

    /**
     * Reads the whole image into memory and wraps it as a multipart form part under partName.
     */
    internal fun buildImageMultipartPart(uri: Uri, partName: String): MultipartBody.Part {
        val application = getApplication<Application>()
        val resolver = application.contentResolver
        val mimeType = resolver.getType(uri)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg"
        // The file extension follows the MIME type, for example image/webp gives "webp"; any other
        // type gives "jpg".
        val extension = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("webp") -> "webp"
            mimeType.contains("gif") -> "gif"
            else -> "jpg"
        }
        // An empty stream, a stream that cannot be opened, or data over the limit throws with a
        // localized message.
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val data = input.readBytes()
            if (data.isEmpty()) throw IllegalStateException(application.getString(R.string.profile_media_read_error))
            // 8 × 1024 × 1024 = 8,388,608 bytes; one byte more is rejected.
            if (data.size > 8 * 1024 * 1024) {
                throw IllegalStateException(application.getString(R.string.profile_media_too_large))
            }
            data
        } ?: throw IllegalStateException(application.getString(R.string.profile_media_read_error))
        val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        // The server always receives the file name "profile" plus the chosen extension.
        return MultipartBody.Part.createFormData(partName, "profile.$extension", body)
    }

    /**
     * query and sort default to empty, so a caller that passes only filters or only a sort also
     * clears the other values.
     */
    fun refreshCatalog(query: String = "", sort: String = "", filters: Map<String, List<String>> = selectedFilters, showLoading: Boolean = false, forceRefresh: Boolean = false, light: Boolean? = null) {
        catalogQuery = query
        catalogSort = sort
        selectedFilters = filters
        // With no explicit choice, a light request is used only for an empty query with no filter
        // values; for example query "" and filters {genre: []} is light.
        val useLight = light ?: (query.isBlank() && filters.values.all { it.isEmpty() })
        val requestCacheKey = buildCatalogRequestCacheKey(catalogContentKind, query, sort, filters)
        
        // Marked not hydrated before the request; the success handler marks it hydrated when the
        // reply needs no further filter load.
        catalogFiltersHydratedByKind[catalogContentKind] = !useLight
        if (showLoading) catalogState = AsyncState.Loading else catalogRefreshing = true
        
        // The fetch is skipped when this kind already holds Data for the same request key fetched
        // less than catalogCacheTtlMs ago, for example 100 s ago but not 200 s ago.
        if (!forceRefresh) {
            val fetchedAt = catalogFetchedAtByKind[catalogContentKind] ?: 0L
            val requestChanged = catalogRequestKeyByKind[catalogContentKind] != requestCacheKey
            if (catalogByKind[catalogContentKind] is AsyncState.Data && !requestChanged && (System.currentTimeMillis() - fetchedAt) < catalogCacheTtlMs) {
                if (!showLoading) catalogRefreshing = false
                return
            }
        }
        
        // Cancelling the running fetch keeps an older slow reply from overwriting a newer one.
        catalogFetchJob?.cancel()
        catalogFetchJob = viewModelScope.launch {
            try {
                // The success handler stores the reply under the kind current at completion, along
                // with the fetch time and request key used by the cache check.
                val state = runApiCall(
                    onSuccess = { response: CatalogResponse ->
                        catalogSort = response.sort
                        selectedFilters = response.selectedFilters
                        response.titles.forEach { cacheTitle(it) }
                        catalogByKind[catalogContentKind] = AsyncState.Data(response)
                        catalogFetchedAtByKind[catalogContentKind] = System.currentTimeMillis()
                        catalogRequestKeyByKind[catalogContentKind] = requestCacheKey
                        if (!(useLight && catalogFiltersNeedHydration(response.filters))) {
                            catalogFiltersHydratedByKind[catalogContentKind] = true
                        }
                        response
                    },
                ) { fetchCatalog(query = query, sort = sort, useLight = useLight, filters = filters) }
                // On an Error the per-kind cache keeps its previous Data while catalogState shows
                // the error.
                catalogState = state
            } finally {
                // The finally clause clears the refreshing flag even when the job is cancelled by
                // a newer fetch.
                if (!showLoading) catalogRefreshing = false
            }
        }
    }

    /**
     * Loads the full filter list after a light catalog fetch; it needs cached Data for the current
     * kind and never starts a second run.
     */
    fun hydrateCatalogFilters() {
        if (catalogFiltersHydrationJob?.isActive == true) return
        val currentState = catalogByKind[catalogContentKind] as? AsyncState.Data ?: return
        val filtersHydrated = catalogFiltersHydratedByKind[catalogContentKind] == true
        // Nothing is fetched once filters are marked hydrated and the cached filters need no
        // further load.
        if (filtersHydrated && !catalogFiltersNeedHydration(currentState.value.filters)) return
        
        catalogFiltersHydrationJob = viewModelScope.launch {
            try {
                runApiCall(
                    onSuccess = { response: CatalogResponse ->
                        val current = catalogByKind[catalogContentKind] as? AsyncState.Data
                        if (current != null) {
                            // Only counts and filter fields are merged, so the titles already
                            // shown stay in place.
                            val next = current.value.copy(
                                resultsCount = response.resultsCount,
                                filters = response.filters,
                                selectedFilters = response.selectedFilters,
                                selectedFilterChips = response.selectedFilterChips,
                            )
                            catalogState = AsyncState.Data(next)
                            catalogByKind[catalogContentKind] = AsyncState.Data(next)
                            catalogFiltersHydratedByKind[catalogContentKind] = true
                        }
                        response
                    },
                ) { fetchCatalogFilters() }
            } finally {
                // Clearing the handle in finally lets a later call start a fresh run after
                // success, failure or cancellation.
                catalogFiltersHydrationJob = null
            }
        }
    }

    /**
     * Unless allowBothKinds is set, a request for a hidden tab is redirected to the other tab when
     * that one is visible: "donghua" with only anime shown becomes "anime".
     */
    fun selectContentKind(kind: String, allowBothKinds: Boolean = false) {
        val safeKind = if (allowBothKinds) kind else when {
            kind == "donghua" && !_showDonghuaTab && _showAnimeTab -> "anime"
            kind == "anime" && !_showAnimeTab && _showDonghuaTab -> "donghua"
            else -> kind
        }
        if (catalogContentKind == safeKind) return
        catalogContentKind = safeKind
        
        val cachedState = catalogByKind[safeKind]
        // A cached kind is shown at once with its own sort and filters, and refetched quietly once
        // older than the cache lifetime.
        if (cachedState is AsyncState.Data) {
            catalogState = cachedState
            catalogSort = cachedState.value.sort
            selectedFilters = cachedState.value.selectedFilters
            val fetchedAt = catalogFetchedAtByKind[safeKind] ?: 0L
            if ((System.currentTimeMillis() - fetchedAt) >= catalogCacheTtlMs) {
                refreshCatalog(showLoading = false)
            }
        } else {
            // A kind never loaded starts from an empty query and filters and shows a loading
            // state.
            catalogQuery = ""
            selectedFilters = emptyMap()
            catalogState = AsyncState.Loading
            refreshCatalog(showLoading = true)
        }
    }

    /**
     * Hiding the current tab first switches to the other one; if both would be hidden, donghua is
     * turned back on.
     */
    fun setShowDonghuaTab(show: Boolean) {
        _showDonghuaTab = show
        if (!show && catalogContentKind == "donghua" && _showAnimeTab) {
            selectContentKind("anime")
        }
        if (!show && !_showAnimeTab) {
            _showDonghuaTab = true
        }
        persistCatalogTabVisibility()
    }

    fun setShowAnimeTab(show: Boolean) {
        _showAnimeTab = show
        if (!show && catalogContentKind == "anime" && _showDonghuaTab) {
            selectContentKind("donghua")
        }
        // The same rule as setShowDonghuaTab: hiding both tabs turns anime back on.
        if (!show && !_showDonghuaTab) {
            _showAnimeTab = true
        }
        persistCatalogTabVisibility()
    }

    /**
     * Toggling the proxy drops cached episodes with ids of one million and above, so their next
     * loadEpisode fetches fresh data.
     */
    fun setKodikMediaProxyEnabled(enabled: Boolean) {
        if (_kodikMediaProxyEnabled == enabled) return
        _kodikMediaProxyEnabled = enabled
        prefs.edit().putBoolean(kodikMediaProxyEnabledKey, enabled).apply()
        episodeDetails.keys.filter { it >= 1_000_000 }.forEach { episodeDetails.remove(it) }
    }

    /**
     * The query text updates at once; each call cancels the pending search, so only the last call
     * within 350 ms fetches.
     */
    fun updateQuery(query: String) {
        catalogQuery = query
        catalogSearchJob?.cancel()
        catalogSearchJob = viewModelScope.launch {
            delay(350)
            refreshCatalog(query = query, showLoading = false)
        }
    }

    /**
     * Passes only the sort, so the search query is reset to empty as well.
     */
    fun updateSort(sort: String) {
        catalogSort = sort
        refreshCatalog(sort = sort)
    }

    fun applyCatalogFilters(filters: Map<String, List<String>>, sort: String) {
        refreshCatalog(sort = sort, filters = filters)
    }

    /**
     * Ignores chips with a blank category or value slug.
     */
    fun applyCatalogFilterChip(chip: SelectedFilterChip) {
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        // When the category type does not allow multiple values, the chip replaces the whole
        // filter map; otherwise its value is added to that category's current values without
        // duplicates.
        val nextFilters = if (!catalogFilterAllowsMultipleValues((catalogState as? AsyncState.Data<CatalogResponse>)?.value?.filters.orEmpty().firstOrNull { it.slug == chip.categorySlug }?.type.orEmpty())) {
            mapOf(chip.categorySlug to listOf(chip.valueSlug))
        } else {
            mapOf(chip.categorySlug to (selectedFilters[chip.categorySlug].orEmpty() + chip.valueSlug).distinct())
        }
        // Applying a chip clears the search query and sort and keeps only the chip's category.
        refreshCatalog(query = "", sort = "", filters = nextFilters)
    }
    /**
     * Removes one value; a category left with no values is dropped from the map.
     */
    fun removeCatalogFilterChip(chip: SelectedFilterChip) {
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        val nextFilters = selectedFilters.toMutableMap()
        val nextValues = nextFilters[chip.categorySlug].orEmpty().filterNot { it == chip.valueSlug }
        if (nextValues.isEmpty()) nextFilters.remove(chip.categorySlug) else nextFilters[chip.categorySlug] = nextValues
        refreshCatalog(filters = nextFilters)
    }
    /**
     * With {genre: [a]}, toggling b gives [b] for single-choice groups and [a, b] otherwise;
     * toggling a again removes genre.
     */
    fun toggleFilter(groupSlug: String, optionSlug: String, allowsMultiple: Boolean) {
        val nextFilters = selectedFilters.toMutableMap()
        val nextValues = nextFilters[groupSlug].orEmpty().toMutableList()
        if (nextValues.contains(optionSlug)) nextValues.remove(optionSlug)
        else { if (!allowsMultiple) nextValues.clear(); nextValues.add(optionSlug) }
        if (nextValues.isEmpty()) nextFilters.remove(groupSlug) else nextFilters[groupSlug] = nextValues.distinct()
        refreshCatalog(filters = nextFilters)
    }
    /**
     * Clears filters and query but keeps the current sort.
     */
    fun clearFilters() {
        selectedFilters = emptyMap()
        catalogQuery = ""
        refreshCatalog(query = "", sort = catalogSort, filters = emptyMap())
    }
    /**
     * Skips the request only when both detail and sources for the slug are already Data, unless
     * force is set.
     */
    fun loadTitle(slug: String, force: Boolean = false, dubbingSlug: String? = null) {
        if (!force && titleDetails[slug] is AsyncState.Data && titleSources[slug] is AsyncState.Data) return
        // Without an explicit dubbing, the dubbing stored for the "default" source is used, which
        // may be empty.
        val requestedDubbingSlug = (dubbingSlug ?: preferredDubbingSlug(slug, "default")).trim()
        titleDetails[slug] = AsyncState.Loading
        titleSources[slug] = AsyncState.Loading
        viewModelScope.launch {
            // One request fills both maps, so detail and sources always share the same state kind.
            when (val result = runApiCall { loadTitlePageResult(slug, requestedDubbingSlug) }) {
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
    /**
     * Stores a dubbing only when none is remembered: the one matching selectedDubbingId, else the
     * one marked default, else the first listed.
     */
    private fun applyTitleDetailSideEffects(slug: String, detail: TitleDetailResponse): TitleDetailResponse {
        cacheTitle(detail.title)
        val resolvedSlug = detail.title.slug.ifBlank { slug }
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
    /**
     * Loads sources separately from the title detail and returns early when they are cached and
     * force is false.
     */
    fun loadTitleSources(slug: String, force: Boolean = false) {
        if (!force && titleSources[slug] is AsyncState.Data) return
        titleSources[slug] = AsyncState.Loading
        viewModelScope.launch {
            titleSources[slug] = runApiCall { loadTitleSourcesResult(slug) }
        }
    }
    /**
     * For slug "abc", source "s1", season 2 and dubbing " X " the key is "abc:s1:s2:dX"; a null or
     * non-positive season and a blank dubbing are left out.
     */
    private fun titleSourceEpisodesCacheKey(slug: String, sourceId: String, seasonNumber: Int? = null, dubbingName: String? = null): String = buildString { append(slug); append(':'); append(sourceId); if (seasonNumber != null && seasonNumber > 0) { append(":s"); append(seasonNumber) }; val dubbingKey = dubbingName?.trim().orEmpty(); if (dubbingKey.isNotBlank()) { append(":d"); append(dubbingKey) } }
    /**
     * Requests whose parameters build the same key share one cache entry.
     */
    fun loadTitleSourceEpisodes(slug: String, sourceId: String, seasonNumber: Int? = null, dubbingName: String? = null, force: Boolean = false) {
        val cacheKey = titleSourceEpisodesCacheKey(slug, sourceId, seasonNumber, dubbingName)
        if (!force && titleSourceEpisodes[cacheKey] is AsyncState.Data) return
        titleSourceEpisodes[cacheKey] = AsyncState.Loading
        viewModelScope.launch {
            titleSourceEpisodes[cacheKey] = runApiCall { loadTitleSourceEpisodesResult(slug, sourceId, seasonNumber, dubbingName) }
        }
    }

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
        // A blank slug or a season below 1 is ignored without changing state.
        if (seasonNumber <= 0 || slug.isBlank()) {
            return
        }
        val key = "$slug:$seasonNumber"
        if (!force && kodikSeasonDubbings[key] is AsyncState.Data) {
            return
        }
        kodikSeasonDubbings[key] = AsyncState.Loading
        viewModelScope.launch {
            kodikSeasonDubbings[key] =
                when (val result = runApiCall { loadKodikSeasonDubbingsResult(slug, seasonNumber) }) {
                    is AsyncState.Data -> AsyncState.Data(result.value.dubbings)
                    is AsyncState.Error -> AsyncState.Error(result.message)
                    AsyncState.Loading -> AsyncState.Loading
                    AsyncState.Idle -> AsyncState.Idle
                }
        }
    }

    fun getKodikSeasonDubbingsState(
        slug: String,
        seasonNumber: Int,
    ): AsyncState<List<DubbingOption>> = kodikSeasonDubbings["$slug:$seasonNumber"] ?: AsyncState.Idle

    /**
     * Falls back to "default" when no source was chosen for the title.
     */
    fun preferredSourceId(titleSlug: String): String = preferredSourceIds[titleSlug] ?: "default"

    /**
     * Looks up "slug:source" first; the bare-slug key is consulted only for the "default" source,
     * and nothing found gives an empty string.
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
        // Blank slugs or source ids are ignored so no key with an empty part is saved.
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
        // A blank source id falls back to the title's preferred source, then "default".
        val effectiveSourceId = sourceId.ifBlank { preferredSourceIds[titleSlug] ?: "default" }
        selectedDubbingSlugs[titleDubbingKey(titleSlug, effectiveSourceId)] = dubbingSlug.trim()
        persistPlaybackSelections()
        // For every source other than the one compared here, the title is reloaded with the new
        // dubbing; that source's dubbings load per season through loadKodikSeasonDubbings.
        if (effectiveSourceId != "kodik") {
            loadTitle(slug = titleSlug, force = true, dubbingSlug = dubbingSlug)
        }
    }

    private fun titleDubbingKey(
        titleSlug: String,
        sourceId: String,
    ): String = "$titleSlug:${sourceId.ifBlank { "default" }}"

    /**
     * Like preferredDubbingSlug, with 0 when no season is stored.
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
        // Season id 0 is accepted and stored; only negative ids are rejected.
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
        if (episodeId > 0) {
            playerEpisodeId = episodeId
        }
    }

    fun clearPlayerEpisode() {
        playerEpisodeId = 0
    }

    fun requestWatchFocusEpisode(episodeId: Int) {
        pendingWatchFocusEpisodeId = episodeId.coerceAtLeast(0)
    }

    /**
     * One-shot read: returns the pending id and resets it to 0, so a second call returns 0.
     */
    fun consumeWatchFocusEpisode(): Int =
        pendingWatchFocusEpisodeId.also {
            pendingWatchFocusEpisodeId = 0
        }

    /**
     * A cached Data entry is reused unless force is set.
     */
    fun loadEpisode(
        episodeId: Int,
        force: Boolean = false,
    ) {
        if (!force && episodeDetails[episodeId] is AsyncState.Data) {
            return
        }
        // Stops any source polling for this id before the entry is reset to Loading.
        cancelEpisodeSourcesPolling(episodeId)
        episodeDetails[episodeId] = AsyncState.Loading
        viewModelScope.launch {
            // The success handler caches the title, remembers its dubbing and season under the
            // source chosen by episode id, and seeds progress and the save revision from the
            // viewer block.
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
                            // Server progress is taken only for a signed-in viewer with time
                            // watched, when the title has no local progress or its progress is for
                            // this same episode; 42 seconds becomes 42,000 ms.
                            upsertProgress(
                                titleSlug = data.title.slug,
                                episodeId = episodeId,
                                episodeName = data.episode.name,
                                positionMs = (watchedSeconds * 1000).toLong(),
                                persist = true,
                            )
                        }
                        if (data.viewer.saveRevision > 0) {
                            // Seeds the revision counter so the next saveProgress sends a number
                            // above the server's, for example 5 after 4.
                            progressSaveRevisionMap[episodeId] = data.viewer.saveRevision
                        }
                        data
                    },
                ) {
                    // force is forwarded so a forced reload also asks the server for fresh data.
                    fetchEpisode(episodeId, forceRefresh = force)
                }
            episodeDetails[episodeId] = state
        }
    }

    /**
     * A signed-out viewer gets the auth_required message without a request.
     */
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
                // On success the new comment is put at the top of the cached title's comments,
                // when the title detail is loaded.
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

    /**
     * Fire-and-forget refresh; the result only updates episodeDetails when the episode is already
     * loaded.
     */
    fun refreshEpisodeSources(
        episodeId: Int,
        force: Boolean = false,
    ) {
        viewModelScope.launch {
            fetchEpisodeSources(episodeId, force = force)
        }
    }

    /**
     * With the defaults, sources are forced to reload up to 24 times 5 seconds apart, about two
     * minutes, stopping once any quality arrives.
     */
    fun awaitEpisodeSources(
        episodeId: Int,
        maxAttempts: Int = 24,
        delayMs: Long = 5_000L,
    ) {
        // A second call while polling runs for this episode is ignored.
        if (episodeSourcePollingJobs[episodeId]?.isActive == true) return

        episodeSourcePollingJobs[episodeId] =
            viewModelScope.launch {
                repeat(maxAttempts) {
                    val loaded = fetchEpisodeSources(episodeId, force = true)
                    if (loaded) return@launch
                    delay(delayMs)
                }
            }
    }

    /**
     * Removes and cancels the job, if any, so a later awaitEpisodeSources can start again.
     */
    fun cancelEpisodeSourcesPolling(episodeId: Int) {
        episodeSourcePollingJobs.remove(episodeId)?.cancel()
    }

    fun updateBaseUrl(rawValue: String) {
        val sanitized = sanitizeBaseUrl(rawValue)
        // The production address is always used; any stored custom address is dropped.
        val normalized = DEFAULT_BASE_URL.ensureTrailingSlash()
        // With the default address already active and requested, only the stored key is removed.
        if (baseUrl == normalized && sanitized == normalized) {
            prefs.edit().remove(baseUrlKey).apply()
            return
        }

        baseUrl = normalized
        prefs.edit().remove(baseUrlKey).apply()
        // A new client is built and the session and title and episode caches are cleared so
        // nothing loaded through the old client stays, then everything reloads.
        apiClient = HanakoriApiFactory.create(getApplication(), normalized)
        viewerSession = ViewerSessionResponse()
        titleDetails.clear()
        episodeDetails.clear()
        refreshAll()
    }

    fun isFavorite(slug: String): Boolean = slug in favoriteSlugs

    fun toggleFavorite(title: TitleSummary) {
        cacheTitle(title)
        // The server is contacted only for a signed-in viewer and a title with a positive id;
        // otherwise the toggle is local only.
        if (viewerSession.authenticated && title.id > 0) {
            // Update locally first; restore the previous set if the server call fails or is rejected.
            val previous = favoriteSlugs
            val optimistic = favoriteSlugs.toMutableSet()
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
                            // On success the server's liked flag decides membership, whatever the
                            // optimistic guess was.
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

        // Local-only toggle: add the slug, or remove it when it was already present.
        val updated = favoriteSlugs.toMutableSet()
        if (!updated.add(title.slug)) updated.remove(title.slug)
        favoriteSlugs = updated
        persistViewerState()
    }

    /**
     * Lists only favorites whose summaries are in titleCache, sorted by name.
     */
    fun favoriteTitles(): List<TitleSummary> = favoriteSlugs.mapNotNull(titleCache::get).sortedBy { it.name }

    /**
     * The refreshing flag blocks overlapping calls; a failed or signed-out reply leaves the
     * favorites unchanged.
     */
    fun refreshFavorites() {
        if (favoritesRefreshing) return
        favoritesRefreshing = true
        viewModelScope.launch {
            try {
                runCatching {
                    api.getFavorites()
                }.onSuccess { favorites ->
                    if (favorites.authenticated) {
                        // Blank slugs from the server are dropped before the set is replaced.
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

    /**
     * Non-positive ids and ids already marked are ignored, so nothing is saved needlessly.
     */
    fun markEpisodeWatched(episodeId: Int) {
        if (episodeId <= 0 || episodeId in watchedEpisodeIds) {
            return
        }
        watchedEpisodeIds = watchedEpisodeIds + episodeId
        persistWatchedEpisodes()
    }

    /**
     * Non-positive ids and ids not marked are ignored.
     */
    fun removeEpisodeWatched(episodeId: Int) {
        if (episodeId <= 0 || episodeId !in watchedEpisodeIds) {
            return
        }
        watchedEpisodeIds = watchedEpisodeIds - episodeId
        persistWatchedEpisodes()
    }

    /**
     * Blank slugs and non-positive episode ids are ignored; negative positions and durations are
     * clamped to 0.
     */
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
        // Any positive position marks the episode as watched.
        if (normalizedPosition > 0L) {
            markEpisodeWatched(episodeId)
        }
        if (viewerSession.authenticated) {
            // The revision grows by one per save for this episode, starting from 1 or from the
            // value seeded in loadEpisode.
            val nextRevision = (progressSaveRevisionMap[episodeId] ?: 0) + 1
            progressSaveRevisionMap[episodeId] = nextRevision
            // The server gets seconds, for example 90,500 ms becomes 90.5; failures are ignored.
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

    /**
     * Blank-padded labels are trimmed and negative heights saved as 0.
     */
    fun savePreferredQuality(label: String, height: Int) {
        prefs.edit()
            .putString(preferredQualityLabelKey, label.trim())
            .putInt(preferredQualityHeightKey, height.coerceAtLeast(0))
            .apply()
    }

    /**
     * Empty string and 0 mean no quality has been saved.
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
        // A signed-out viewer gets the auth_required message without a request.
        if (!viewerSession.authenticated) {
            onError(getApplication<Application>().getString(R.string.auth_required))
            return
        }
        viewModelScope.launch {
            runCatching {
                // Blank image data asks the server to capture the frame itself ("server");
                // otherwise the client image is sent ("client").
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
                    onError(response.error?.takeIf { it.isNotBlank() } ?: getApplication<Application>().getString(R.string.player_screenshot_error))
                    return@onSuccess
                }
                // A queued reply and a finished reply give different success texts.
                onSuccess(
                    if (response.queued) getApplication<Application>().getString(R.string.player_screenshot_queued)
                    else getApplication<Application>().getString(R.string.player_screenshot_saved)
                )
            }.onFailure { throwable ->
                onError(throwable.message ?: getApplication<Application>().getString(R.string.player_screenshot_error))
            }
        }
    }

    /**
     * Clears favorites, progress, watched ids and dubbing and season choices both in memory and in
     * preferences.
     */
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

    /**
     * Each toggle saves its flag and reconfigures every notification channel from the current
     * combination.
     */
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
        // With no update known, the prompt is hidden and nothing is saved.
        val currentUpdate = availableAppUpdate ?: run {
            showAppUpdatePrompt = false
            return
        }
        showAppUpdatePrompt = false
        // A forced update's artifact is never saved, so it prompts again on the next check.
        if (!currentUpdate.force) {
            prefs.edit().putString(dismissedUpdateArtifactKey, currentUpdate.artifactKey).apply()
        }
    }

    fun markAppUpdatePromptShown() {
        showAppUpdatePrompt = false
    }

    /**
     * Returns false, without changing state, when the download URL cannot be resolved under the
     * rules in resolveAppUpdateDownloadUrl.
     */
    fun startAppUpdateDownload(update: AppUpdateInfo): Boolean {
        val app = getApplication<Application>()
        val downloadUrl = resolveAppUpdateDownloadUrl(update.downloadUrl) ?: return false
        // A blank name becomes "hanakori-update.apk", "app" becomes "app.apk", and "x.APK" stays
        // as is.
        val fileName = update.fileName.trim().ifBlank { "hanakori-update.apk" }.let { safeName ->
            if (safeName.endsWith(".apk", ignoreCase = true)) {
                safeName
            } else {
                "$safeName.apk"
            }
        }

        showAppUpdatePrompt = false
        // Any earlier download job is cancelled, and the state shows Downloading with the known
        // size before the new job starts.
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
        // Returns false when no file is ready or no activity can open it; read permission is
        // granted so the installer can read the file.
        val localUri = appUpdateDownloadState.localUri ?: return false
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(localUri, APP_UPDATE_APK_MIME_TYPE)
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
        // The state is not reset while a download is running, so its progress is kept.
        if (appUpdateDownloadState.status != AppUpdateDownloadStatus.Downloading) {
            appUpdateDownloadState = AppUpdateDownloadState()
        }
    }

    /**
     * Runs the download on Dispatchers.IO and stores the ready state it returns, or a Failed state
     * with the error message or a default text.
     */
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
                // Rethrown so a cancelled download ends the coroutine instead of being shown as
                // Failed.
                throw error
            }
            appUpdateDownloadState = AppUpdateDownloadState(
                update = update,
                status = AppUpdateDownloadStatus.Failed,
                errorMessage = error.message?.takeIf(String::isNotBlank)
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
        // A base URL that does not parse gives null here, which makes absolute http links fail the
        // check below.
        val apiBaseUrl = baseUrl.ensureTrailingSlash().toHttpUrlOrNull()
        // An absolute http link is accepted only when the API base itself parses as plain http;
        // https links always pass.
        trimmed.toHttpUrlOrNull()?.let { absoluteUrl ->
            if (!absoluteUrl.isHttps && apiBaseUrl?.isHttps != false) {
                return null
            }
            return absoluteUrl.toString()
        }
        // A relative value such as "files/app.apk" resolves against the base URL; null when the
        // base does not parse.
        return apiBaseUrl
            ?.resolve(trimmed)
            ?.toString()
    }

    /**
     * Titles with a blank slug are skipped so they never become cache keys.
     */
    private fun cacheTitle(title: TitleSummary) {
        if (title.slug.isBlank()) {
            return
        }
        titleCache[title.slug] = title
    }

    /**
     * Failures are ignored because this only fills titleCache.
     */
    private suspend fun refreshFavoritesCache() {
        runCatching { api.getFavorites() }
            .onSuccess { favoritesResponse ->
                favoritesResponse.titles.forEach(::cacheTitle)
            }
    }

    /**
     * Replaces the title's single progress entry with this episode's position; progress is kept
     * per title, not per episode.
     */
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
        // A zero duration keeps the stored one only when the entry is for the same episode, for
        // example 1,440,000 ms stays while the position updates.
        val safeDuration = durationMs.coerceAtLeast(0L).takeIf { it > 0L }
            ?: existing?.durationMs?.coerceAtLeast(0L)
            ?: 0L
        // updatedAt is the current epoch time in milliseconds, stored as text.
        val updated = PlaybackProgress(
            titleSlug = titleSlug,
            episodeId = episodeId,
            episodeName = episodeName,
            positionMs = safePosition,
            durationMs = safeDuration,
            updatedAt = System.currentTimeMillis().toString(),
        )
        // A new map instance is assigned so the snapshot state sees the change.
        progressMap = progressMap.toMutableMap().apply {
            this[titleSlug] = updated
        }
        if (persist) {
            persistViewerState()
        }
    }

    /**
     * Favorites and progress are always written together, so either update saves both.
     */
    private fun persistViewerState() {
        prefs.edit()
            .putStringSet(favoritesKey, favoriteSlugs)
            .putString(progressKey, gson.toJson(progressMap))
            .apply()
    }

    /**
     * Preferences store strings, so ids are saved as text and parsed back in
     * loadWatchedEpisodeIds.
     */
    private fun persistWatchedEpisodes() {
        prefs.edit()
            .putStringSet(watchedEpisodesKey, watchedEpisodeIds.map(Int::toString).toSet())
            .apply()
    }

    /**
     * Stores a non-blank dubbing and a non-negative season under the "slug:source" keys; a blank
     * source becomes "default".
     */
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

    /**
     * All three selection maps are written as JSON in one edit.
     */
    private fun persistPlaybackSelections() {
        prefs.edit()
            .putString(selectedDubbingSlugsKey, gson.toJson(selectedDubbingSlugs))
            .putString(selectedSeasonIdsKey, gson.toJson(selectedSeasonIds))
            .putString(preferredSourceIdsKey, gson.toJson(preferredSourceIds))
            .apply()
    }

    /**
     * block and onSuccess both run on Dispatchers.IO, so state written inside onSuccess is written
     * off the main thread.
     */
    private suspend fun <T : Any> runApiCall(
        onSuccess: (T) -> T = { it },
        block: suspend () -> T,
    ): AsyncState<T> = withContext(Dispatchers.IO) {
        // Every Throwable from block or onSuccess becomes Error with a localized message, so
        // callers receive a state instead of an exception.
        try {
            AsyncState.Data(onSuccess(block()))
        } catch (throwable: Throwable) {
            AsyncState.Error(localizeNetworkErrorMessage(throwable, throwable.toErrorMessage()))
        }
    }

    // Reloads the playback sources of an already loaded episode; true when any quality is available.
    private suspend fun fetchEpisodeSources(episodeId: Int, force: Boolean = false): Boolean {
        // Returns false without a request when the episode is not loaded as Data.
        val current = episodeDetails[episodeId] as? AsyncState.Data ?: return false
        val response = runCatching {
            // force is sent as true or null, never false; any failure gives false and leaves the
            // entry as it was.
            api.getEpisodeSources(episodeId, force.takeIf { it }, playbackDeviceType)
        }.getOrNull() ?: return false
        val updated = current.value.copy(
            episode = current.value.episode.copy(
                streamRefreshedAt = response.streamRefreshedAt,
                streamRefreshedLabel = response.streamRefreshedLabel,
                qualities = response.qualities,
            ),
        )
        // The title summary is cached again and the episode is stored with its new stream fields
        // and qualities.
        cacheTitle(updated.title)
        episodeDetails[episodeId] = AsyncState.Data(updated)
        return updated.episode.qualities.isNotEmpty()
    }

    // Any stored custom server is dropped; the default one is always used.
    private fun loadBaseUrl(): String {
        prefs.edit().remove(baseUrlKey).apply()
        return DEFAULT_BASE_URL.ensureTrailingSlash()
    }

    // Only the default host over HTTPS is accepted; anything else falls back to it.
    private fun sanitizeBaseUrl(rawUrl: String): String {
        // A blank value becomes the default address; a trailing slash is added before the scheme
        // and host are compared.
        val normalized = rawUrl.trim().ifBlank { DEFAULT_BASE_URL }.ensureTrailingSlash()
        val uri = runCatching { Uri.parse(normalized) }.getOrNull()
        val host = uri?.host?.lowercase().orEmpty()
        val scheme = uri?.scheme?.lowercase().orEmpty()
        val defaultHost = Uri.parse(DEFAULT_BASE_URL).host?.lowercase().orEmpty()
        if (scheme != "https" || host != defaultHost) return DEFAULT_BASE_URL.ensureTrailingSlash()
        return normalized
    }

    /**
     * Defaults to an empty set when nothing is stored.
     */
    private fun loadFavorites(): Set<String> = prefs.getStringSet(favoritesKey, emptySet()).orEmpty()

    /**
     * Push notifications start off, while the favorite-episode and new-title options start on.
     */
    private fun loadPushNotificationsEnabled(): Boolean =
        prefs.getBoolean(pushNotificationsEnabledKey, false)

    private fun loadFavoriteEpisodeNotificationsEnabled(): Boolean =
        prefs.getBoolean(favoriteEpisodeNotificationsEnabledKey, true)

    private fun loadNewTitleNotificationsEnabled(): Boolean =
        prefs.getBoolean(newTitleNotificationsEnabledKey, true)

    /**
     * Both tabs default to visible and the media proxy to off.
     */
    private fun loadShowDonghuaTab(): Boolean =
        prefs.getBoolean(showDonghuaTabKey, true)

    private fun loadShowAnimeTab(): Boolean =
        prefs.getBoolean(showAnimeTabKey, true)

    private fun loadKodikMediaProxyEnabled(): Boolean =
        prefs.getBoolean(kodikMediaProxyEnabledKey, false)

    /**
     * Starts on anime only when donghua is hidden and anime is shown; every other case starts on
     * donghua.
     */
    private fun initialCatalogContentKind(): String {
        if (!_showDonghuaTab && _showAnimeTab) return "anime"
        return "donghua"
    }

    /**
     * Both flags are saved together so a reload restores the pair setShowDonghuaTab and
     * setShowAnimeTab left.
     */
    private fun persistCatalogTabVisibility() {
        prefs.edit()
            .putBoolean(showDonghuaTabKey, _showDonghuaTab)
            .putBoolean(showAnimeTabKey, _showAnimeTab)
            .apply()
    }

    /**
     * Each channel is enabled only when the general push switch and its own option are both on.
     */
    private fun configureNotifications() {
        EpisodeNotificationScheduler.configure(
            getApplication(),
            pushNotificationsEnabled && favoriteEpisodeNotificationsEnabled,
        )
        NewTitlePushNotifications.configure(
            getApplication(),
            pushNotificationsEnabled && newTitleNotificationsEnabled,
        )
        FavoriteEpisodePushNotifications.configure(
            getApplication(),
            pushNotificationsEnabled && favoriteEpisodeNotificationsEnabled,
        )
    }

    /**
     * Unreadable or missing JSON yields an empty map instead of an error.
     */
    private fun loadProgressMap(): Map<String, PlaybackProgress> {
        val raw = prefs.getString(progressKey, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, PlaybackProgress>>(raw, object : TypeToken<Map<String, PlaybackProgress>>() {}.type)
                ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Non-numeric and non-positive entries are dropped on load.
     */
    private fun loadWatchedEpisodeIds(): Set<Int> {
        return prefs.getStringSet(watchedEpisodesKey, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    /**
     * Missing or unreadable JSON yields an empty map; loadIntMap follows the same rule.
     */
    private fun loadStringMap(key: String): Map<String, String> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, String>>(raw, object : TypeToken<Map<String, String>>() {}.type)
                ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    private fun loadIntMap(key: String): Map<String, Int> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, Int>>(raw, object : TypeToken<Map<String, Int>>() {}.type)
                ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * From API level 28 the long version code is read and truncated to Int.
     */
    private fun currentAppVersionCode(context: Context): Int {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    /**
     * A blank or missing version name falls back to the version code as text.
     */
    private fun currentAppVersionName(context: Context): String = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .versionName
        ?.trim()
        .orEmpty()
        .ifBlank { appVersionCode.toString() }

    /**
     * Compared in checkForAppUpdate against an update's file time.
     */
    private fun currentAppLastUpdateTime(context: Context): Long = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .lastUpdateTime

    companion object {
        private const val APP_UPDATE_APK_MIME_TYPE = "application/vnd.android.package-archive"
        internal const val DEFAULT_BASE_URL = "https://anime-portal.example"
        private const val DEVICE_TV = "tv"
        /**
         * One presence ping per minute while presence is active.
         */
        private const val ONLINE_PING_INTERVAL_MS = 60_000L

        // Accepts a version 1-5 UUID as the stored online visitor id.
        private val ONLINE_VISITOR_ID_REGEX = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE,
        )
    }
}
