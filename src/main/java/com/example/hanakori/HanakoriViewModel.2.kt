package com.example.hanakori

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.AuthClaimRequest
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.HomeResponse
import com.example.hanakori.data.OnlinePingRequest
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.TvAuthStartResponse
import com.example.hanakori.data.ViewerSessionResponse
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val ONLINE_VISITOR_ID_REGEX = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    }
    private var onlinePresenceJob: Job? = null
    private val prefs: SharedPreferences
    private val dismissedUpdateArtifactKey: String
    private val mobileAuthNonceKey: String
    private val mobileAuthRequestIdKey: String
    private val onlineVisitorIdKey: String
    private val appLastUpdateTime: Long

    var tvAuthState: AsyncState<TvAuthStartResponse> by mutableStateOf<AsyncState<TvAuthStartResponse>>(AsyncState.Loading)
        private set

    val titleDetails: SnapshotStateMap<String, AsyncState<TitleDetailResponse>> = mutableStateMapOf()
    val episodeDetails: SnapshotStateMap<Int, AsyncState<EpisodeDetailResponse>> = mutableStateMapOf()
    val titleSources: SnapshotStateMap<String, AsyncState<TitleSourcesResponse>> = mutableStateMapOf()
    val titleCache: SnapshotStateMap<String, TitleSummary> = mutableStateMapOf()

    fun setOnlinePresenceActive(active: Boolean) {
        if (active) startOnlinePresence() else stopOnlinePresence()
    }

    private fun startOnlinePresence() {
        // This guard keeps repeated activations from starting a second ping loop.
        if (onlinePresenceJob?.isActive == true) return
        // Ping once a minute for as long as the job is active; failed pings are ignored.
        onlinePresenceJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching { api.pingOnline(OnlinePingRequest(visitorId = onlineVisitorId())) }
                delay(60_000)
            }
        }
    }

    private fun stopOnlinePresence() {
        onlinePresenceJob?.cancel()
        // Clearing the job lets the next start launch a new loop.
        onlinePresenceJob = null
    }

    private fun onlineVisitorId(): String {
        // A missing, empty or malformed stored id fails the regex and is replaced by a fresh
        // lowercase UUID that is persisted for later pings.
        val existing = prefs.getString(onlineVisitorIdKey, "").orEmpty().trim().lowercase()
        if (ONLINE_VISITOR_ID_REGEX.matches(existing)) return existing
        val next = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(onlineVisitorIdKey, next).apply()
        return next
    }

    fun refreshAll() {
        refreshSession()
        refreshCatalog(catalogQuery, catalogSort, selectedFilters)
        checkForAppUpdate()
    }

    fun refreshHome() {
        homeState = AsyncState.Data(HomeResponse())
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            runCatching { api.getAppUpdate() }
                .onSuccess { update ->
                    val installedAt = appLastUpdateTime
                    // The file time must be positive and newer than appLastUpdateTime. For
                    // example, fileUpdatedAt 1000 with installedAt 2000 offers nothing.
                    val available = update.available &&
                        update.downloadUrl.isNotBlank() &&
                        update.fileUpdatedAt > 0L &&
                        update.fileUpdatedAt > installedAt
                    availableAppUpdate = if (available) update else null
                    val dismissedArtifact = prefs.getString(dismissedUpdateArtifactKey, "").orEmpty()
                    // A forced update always prompts. A dismissal hides the prompt only while the
                    // offered artifactKey equals the dismissed one.
                    showAppUpdatePrompt = available && (update.force || update.artifactKey != dismissedArtifact)
                }
                .onFailure {
                    // A failed check clears any earlier offer rather than leaving a stale prompt.
                    availableAppUpdate = null
                    showAppUpdatePrompt = false
                }
        }
    }

    fun refreshSession(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            sessionState = AsyncState.Loading
            runCatching { api.getAuthMe() }
                .onSuccess {
                    applyViewerSession(it)
                    onComplete?.invoke()
                }
                .onFailure {
                    // On failure the viewer falls back to a signed-out state on Home. onComplete
                    // still runs, so callers are not left waiting.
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

    fun completeExternalAuth(uriString: String, onComplete: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        val expectedNonce = prefs.getString(mobileAuthNonceKey, "").orEmpty()
        val expectedRequestId = prefs.getString(mobileAuthRequestIdKey, "").orEmpty()
        val parsed = parseMobileAuthCallback(uriString, expectedNonce, expectedRequestId)
        // A callback that fails validation against the stored nonce and request id is rejected
        // before any network call.
        if (parsed == null) {
            onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
            return
        }
        viewModelScope.launch {
            runCatching {
                api.claimSession(
                    AuthClaimRequest(
                        code = (if (parsed.legacy) parsed.code else null) ?: "",
                        claimToken = (if (!parsed.legacy) parsed.code else null) ?: "",
                        deviceId = mobileAuthDeviceId(),
                        clientNonce = parsed.nonce,
                        requestId = parsed.requestId
                    )
                )
            }.onSuccess {
                prefs.edit()
                    .remove(mobileAuthNonceKey)
                    .remove(mobileAuthRequestIdKey)
                    .apply()
                applyViewerSession(it)
                // A successful call can still return an unauthenticated session. That session is
                // applied, but the caller gets the error path.
                if (it.authenticated) onComplete?.invoke() else onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
            }.onFailure {
                // The stored nonce and request id are cleared on failure as well as success, so
                // each stored pair can be claimed at most once.
                prefs.edit()
                    .remove(mobileAuthNonceKey)
                    .remove(mobileAuthRequestIdKey)
                    .apply()
                onError?.invoke(it.message ?: getApplication<Application>().getString(R.string.auth_claim_error))
            }
        }
    }

}
