package com.example.hanakori

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.TvAuthPollRequest
import com.example.hanakori.data.TvAuthStartRequest
import com.example.hanakori.data.ViewerSessionResponse
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences

    private val mobileAuthDeviceIdKey: String

    private val mobileAuthNonceKey: String

    private val mobileAuthRequestIdKey: String

    private lateinit var apiClient: HanakoriApiClient

    private var tvAuthPollingJob: Job? = null

    /** Starts the TV device-pair flow, polls until backend approval, and stores the resulting session. */
    fun startTvAuthPairing() {
        // Only one pairing job may poll at a time; a new attempt stops the old one before it can
        // write state.
        tvAuthPollingJob?.cancel()
        setTvAuthState(AsyncState.Loading)

        val deviceId = mobileAuthDeviceId()
        // Each attempt gets a fresh nonce and request id of two joined UUIDs (72 chars), while the
        // device id is reused.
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
                // A start reply that is not pending, or lacks the URL or poll token, goes to the
                // generic pairing error.
                if (start.status != "pending" || start.pairingUrl.isBlank() || start.pollToken.isBlank()) {
                    throw IllegalStateException(start.error.ifBlank { "invalid_pairing" })
                }

                setTvAuthState(AsyncState.Data(start))
                // Server interval is clamped to 1..10 seconds: 0 becomes 1000 ms and 30 becomes
                // 10000 ms.
                val pollIntervalMs = start.pollInterval.coerceIn(1, 10).toLong() * 1_000L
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
                    when (poll.status) {
                        "pending" -> delay(pollIntervalMs)
                        "expired" -> {
                            setTvAuthState(AsyncState.Error(getApplication<Application>().getString(R.string.auth_tv_expired)))
                            return@launch
                        }
                        "approved" -> {
                            val session = poll.session
                            // An approval without an authenticated session counts as a failure.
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
                // Rethrown so that cancelling from cancelTvAuthPairing or a restart ends the
                // coroutine without replacing the state with a pairing error.
                throw e
            } catch (_: Exception) {
                setTvAuthState(AsyncState.Error(getApplication<Application>().getString(R.string.auth_tv_pairing_error)))
            }
        }
    }

    fun cancelTvAuthPairing() {
        tvAuthPollingJob?.cancel()
        tvAuthPollingJob = null
        // An already signed-in viewer keeps the current TV auth state.
        if (!viewerSession.authenticated) {
            setTvAuthState(AsyncState.Idle)
        }
    }

    /** Builds the web mobile-auth start URL and stores the nonce and request id it carries. */
    fun createMobileAuthStartUrl(): String {
        val nonce = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        prefs.edit()
            .putString(mobileAuthNonceKey, nonce)
            .putString(mobileAuthRequestIdKey, requestId)
            .apply()
        val appRedirect = URLEncoder.encode(
            "https://streaming-site.example/videos/mobile-app/auth/complete",
            StandardCharsets.UTF_8,
        )
        val deviceId = URLEncoder.encode(mobileAuthDeviceId(), StandardCharsets.UTF_8)
        val encodedNonce = URLEncoder.encode(nonce, StandardCharsets.UTF_8)
        val encodedRequestId = URLEncoder.encode(requestId, StandardCharsets.UTF_8)
        // baseUrl must end with "/" for this path to join correctly.
        return "${baseUrl}videos/mobile/auth/start?app_redirect=$appRedirect&device_id=$deviceId&nonce=$encodedNonce&request_id=$encodedRequestId"
    }

    /** Returns the stored device id, creating and saving a new one when none exists yet. */
    private fun mobileAuthDeviceId(): String {
        // A blank stored id is treated as missing and replaced.
        val existing = prefs.getString(mobileAuthDeviceIdKey, "").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        prefs.edit().putString(mobileAuthDeviceIdKey, created).apply()
        return created
    }

    private suspend fun applyViewerSession(session: ViewerSessionResponse) {
        setViewerSession(session)
        // The CSRF token is saved even for an unauthenticated session.
        apiClient.csrfStore.save(session.csrfToken)

        if (session.authenticated) {
            setFavoriteSlugs(session.favoriteTitleSlugs.toSet())
            // If two entries share a slug, the last one wins.
            setProgressMap(session.progress.associateBy { it.titleSlug })
            persistViewerState()
            refreshFavoritesCache()
        }
    }
}
