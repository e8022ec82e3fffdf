package com.example.hanakori

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.PlaybackProgress
import com.example.hanakori.data.ensureTrailingSlash
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val gson: Gson

    // SharedPreferences keys.
    private val baseUrlKey: String
    private val favoritesKey: String
    private val progressKey: String
    private val watchedEpisodesKey: String
    private val selectedDubbingSlugsKey: String
    private val selectedSeasonIdsKey: String
    private val preferredSourceIdsKey: String
    private val pushNotificationsEnabledKey: String
    private val favoriteEpisodeNotificationsEnabledKey: String
    private val newTitleNotificationsEnabledKey: String
    private val showDonghuaTabKey: String
    private val showAnimeTabKey: String
    private val kodikMediaProxyEnabledKey: String

    internal val playbackDeviceType: String
    private val appVersionCode: Int
    private val episodeDetails: SnapshotStateMap<Int, AsyncState<EpisodeDetailResponse>>
    private val selectedDubbingSlugs: MutableMap<String, String>
    private val selectedSeasonIds: MutableMap<String, Int>
    private val preferredSourceIds: MutableMap<String, String>

    private fun persistPlaybackSelections() {
        // apply writes in the background, so this returns before the data is on disk.
        prefs.edit()
            .putString(selectedDubbingSlugsKey, gson.toJson(selectedDubbingSlugs))
            .putString(selectedSeasonIdsKey, gson.toJson(selectedSeasonIds))
            .putString(preferredSourceIdsKey, gson.toJson(preferredSourceIds))
            .apply()
    }

    private suspend fun <T : Any> runApiCall(
        onSuccess: (T) -> T = { it },
        block: suspend () -> T,
    ): AsyncState<T> = withContext(Dispatchers.IO) {
        // Every Throwable from block or onSuccess becomes Failed with a localized message, so
        // callers receive a state instead of an exception.
        try {
            AsyncState.Data(onSuccess(block()))
        } catch (throwable: Throwable) {
            AsyncState.Failed(localizeNetworkErrorMessage(throwable, throwable.toErrorMessage()))
        }
    }

    // Reloads the playback sources of an already loaded episode; true when any quality is available.
    private suspend fun fetchEpisodeSources(episodeId: Int, force: Boolean = false): Boolean {
        // Returns false without a request unless the episode detail is already loaded; a failed
        // request also returns false and keeps the cached detail.
        val current = episodeDetails[episodeId] as? AsyncState.Data ?: return false
        val response = runCatching {
            // takeIf turns a false flag into null, so a forced refresh is requested only when
            // force is true.
            api.getEpisodeSources(episodeId, force.takeIf { it }, playbackDeviceType)
        }.getOrNull() ?: return false
        // Only the stream timestamp, label and qualities are replaced; the rest of the loaded
        // episode is kept.
        val updated = current.value.copy(
            episode = current.value.episode.copy(
                streamRefreshedAt = response.streamRefreshedAt,
                streamRefreshedLabel = response.streamRefreshedLabel,
                qualities = response.qualities,
            ),
        )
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
        // Blank input means the default URL; a URL that passes the check is returned as
        // normalized, keeping its path.
        val normalized = rawUrl.trim().ifBlank { DEFAULT_BASE_URL }.ensureTrailingSlash()
        val uri = runCatching { Uri.parse(normalized) }.getOrNull()
        // Host and scheme are compared in lowercase, so a difference only in case still matches.
        val host = uri?.host?.lowercase().orEmpty()
        val scheme = uri?.scheme?.lowercase().orEmpty()
        val defaultHost = Uri.parse(DEFAULT_BASE_URL).host?.lowercase().orEmpty()
        if (scheme != "https" || host != defaultHost) return DEFAULT_BASE_URL.ensureTrailingSlash()
        return normalized
    }

    private fun loadFavorites(): Set<String> = prefs.getStringSet(favoritesKey, emptySet()).orEmpty()

    private fun loadPushNotificationsEnabled(): Boolean =
        prefs.getBoolean(pushNotificationsEnabledKey, false)

    private fun loadFavoriteEpisodeNotificationsEnabled(): Boolean =
        prefs.getBoolean(favoriteEpisodeNotificationsEnabledKey, true)

    private fun loadNewTitleNotificationsEnabled(): Boolean =
        prefs.getBoolean(newTitleNotificationsEnabledKey, true)

    private fun loadShowDonghuaTab(): Boolean =
        prefs.getBoolean(showDonghuaTabKey, true)

    private fun loadShowAnimeTab(): Boolean =
        prefs.getBoolean(showAnimeTabKey, true)

    private fun loadKodikMediaProxyEnabled(): Boolean =
        prefs.getBoolean(kodikMediaProxyEnabledKey, false)

    private fun initialCatalogContentKind(): String {
        // Anime is chosen only when the donghua tab is hidden and the anime tab is shown; with
        // both hidden it stays donghua.
        if (!_showDonghuaTab && _showAnimeTab) return "anime"
        return "donghua"
    }

    private fun persistCatalogTabVisibility() {
        prefs.edit()
            .putBoolean(showDonghuaTabKey, _showDonghuaTab)
            .putBoolean(showAnimeTabKey, _showAnimeTab)
            .apply()
    }

    private fun configureNotifications() {
        // The push switch gates every channel, and the episode scheduler and favorite-episode
        // pushes share one flag.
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

    private fun loadProgressMap(): Map<String, PlaybackProgress> {
        val raw = prefs.getString(progressKey, null) ?: return emptyMap()
        // Unreadable or literal-null JSON yields an empty map instead of an exception.
        return runCatching {
            gson.fromJson<Map<String, PlaybackProgress>>(raw, object : TypeToken<Map<String, PlaybackProgress>>() {}.type)
                ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    private fun loadWatchedEpisodeIds(): Set<Int> {
        // Ids are stored as strings; entries that are not numbers or are zero or negative are
        // dropped.
        return prefs.getStringSet(watchedEpisodesKey, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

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

    private fun currentAppVersionCode(context: Context): Int {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode holds the major version in its upper 32 bits, and toInt keeps only
            // the lower 32.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    /**
     * A missing or blank version name falls back to the numeric version code.
     */
    private fun currentAppVersionName(context: Context): String = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .versionName
        ?.trim()
        .orEmpty()
        .ifBlank { appVersionCode.toString() }

    private fun currentAppLastUpdateTime(context: Context): Long = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .lastUpdateTime

    private enum class ProfileMediaKind {
        Avatar,
        Cover
    }

    companion object {
        // Default server.
        private const val DEFAULT_BASE_URL = "https://streaming.example"
    }
}
