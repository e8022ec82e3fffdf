/*
 * Plays one episode full screen with a Media3 ExoPlayer hosted in Compose. PlayerScreen settles
 * which episode id is active, asks the view model to load it, and shows PlayerContent once the
 * detail has at least one quality; until then it shows a processing, error or loading pane.
 * PlayerContent owns the player and a set of remembered states. Its effects load the chosen
 * quality, poll the position, hide the controls on timers, and hand window brightness and
 * orientation to disposables that receive the earlier values. Gesture layers over the video change
 * brightness, volume and zoom, and a sprite sheet gives timeline thumbnails while scrubbing.
 */
package com.example.hanakori

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.AudioManager
import android.net.Uri
import android.util.Base64
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.BrightnessMedium
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Size
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.EpisodeQuality
import com.example.hanakori.data.EpisodeSummary
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop

/**
 * Which level a vertical drag is changing; it also picks the icon of the percentage overlay.
 */
internal enum class PlayerAdjustmentTarget { Brightness, Volume }

/** One frame of a timeline sprite: the sprite image and the frame's rectangle in it, in pixels. */
internal data class TimelinePreviewFrameSpec(
    val imageUrl: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)

/** Shows only frameSpec's rectangle of the loaded sprite, scaled to the view, turned like the video. */
internal class TimelinePreviewSpriteFrameRequest(
    private val imageView: ImageView,
    private val frameSpec: TimelinePreviewFrameSpec,
    private val rotationDegrees: Int,
    private val mirrored: Boolean,
    private val upsideDown: Boolean,
) : Runnable {
    /**
     * Maps the sprite so only the frame fills the view: translate its top-left to 0,0, stretch it
     * to the view size, then rotate and flip about the view centre. Each post call applies after
     * the previous ones, so this order is required. Example: frame at 320,180, 160×90, in a
     * 320×180 view: translate −320,−180, then scale 2 on both axes. Width and height are read when
     * this runs, and a view that is not laid out yet reports 0 for both.
     */
    override fun run() {
        // The view centre is the pivot for both the rotation and the flip.
        val centerX = imageView.width / 2f
        val centerY = imageView.height / 2f
        imageView.imageMatrix = Matrix().apply {
            setTranslate(-frameSpec.x.toFloat(), -frameSpec.y.toFloat())
            // Scales each axis separately, so the frame is stretched to the view's aspect ratio,
            // not fitted.
            postScale(imageView.width / frameSpec.width.toFloat(), imageView.height / frameSpec.height.toFloat())
            postRotate(rotationDegrees.toFloat(), centerX, centerY)
            // A −1 factor mirrors about the centre; every call in this file passes false for both
            // flags, which leaves the matrix unchanged here.
            postScale(if (mirrored) -1f else 1f, if (upsideDown) -1f else 1f, centerX, centerY)
        }
    }
}

// A blank label shows the height, e.g. "720p".
internal fun qualityDisplayLabel(quality: EpisodeQuality): String = quality.quality.ifBlank { "${quality.height}p" }

// The other quality closest in height to the failed one.
internal fun findNearestFallbackQuality(qualities: List<EpisodeQuality>, failed: EpisodeQuality): EpisodeQuality? =
    qualities.filter { it.playbackUrl != failed.playbackUrl }.minByOrNull { abs(it.height - failed.height) }

/**
 * True when a decoder failed to start or the format cannot be decoded. The range assumes Media3
 * numbers the decoder codes consecutively, so codes between the two ends, such as exceeding device
 * capabilities, count as well.
 */
internal fun isUnsupportedQualityPlaybackError(error: PlaybackException): Boolean =
    error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED

// Decoder, input/output and parsing errors may be fixed by another quality.
internal fun shouldAttemptAutomaticQualityFallback(error: PlaybackException): Boolean =
    isUnsupportedQualityPlaybackError(error) || error.errorCode in 2000..3999

/**
 * Folds any angle into 0..359, and a null format gives 0. Examples: −90 → (−90 + 360) % 360 = 270;
 * 450 → (90 + 360) % 360 = 90.
 */
internal fun normalizeRotationDegrees(format: Format?): Int = ((format?.rotationDegrees ?: 0) % 360 + 360) % 360

// A haptic tick each time the level crosses a tenth.
internal fun performAdjustmentHapticIfNeeded(
    hapticFeedback: HapticFeedback,
    lastAdjustmentHapticMarker: MutableState<Int?>,
    previousLevel: Float,
    level: Float,
) {
    // Tenths bucket of the new level, truncated: 0.52 → 5 and 1.0 → 10.
    val marker = (level * 10f).toInt()
    // A null marker means this is the first step of a gesture, so the bucket of the level before
    // the step is compared instead. Example: 0.48 → 0.52 gives 4 against 5 and ticks; a following
    // 0.55 gives 5 against 5 and stays silent.
    val last = lastAdjustmentHapticMarker.value ?: (previousLevel * 10f).toInt()
    // Stored before comparing, so the next call compares against this step's bucket.
    lastAdjustmentHapticMarker.value = marker
    if (marker != last) hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/**
 * Chip label is the episode number, or the name when the number is null.
 */
@Composable
internal fun EpisodeJumpChip(episode: EpisodeSummary, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(episode.episodeNumber?.toString() ?: episode.name, maxLines = 1) },
        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
    )
}

/**
 * Unwraps ContextWrapper layers through baseContext until it reaches a ComponentActivity, and
 * gives null if the chain ends on any other context. The ComponentActivity branch must come first,
 * because an activity is also a ContextWrapper and would otherwise be unwrapped past itself.
 */
private fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findComponentActivity()
    else -> null
}

/**
 * Drops leftover milliseconds. Examples: 3 725 000 ms → 3725 s → "1:02:05"; 65 000 ms → "1:05".
 * Locale.US keeps the digits ASCII.
 */
private fun formatPlaybackTime(ms: Long): String {
    val seconds = ms / 1000
    return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}

/**
 * Asks for sensor landscape while active. The effect runs again whenever the activity or the flag
 * changes, and it disposes the result of the previous run first. When inactive, or with no
 * activity, it returns a no-op result.
 */
@Composable
fun PlayerLandscapeOrientationEffect(active: Boolean) {
    val activity = LocalContext.current.findComponentActivity()
    DisposableEffect(activity, active) {
        if (activity == null || !active) return@DisposableEffect LandscapeOrientationNoopDisposable()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        LandscapeOrientationResetDisposable(activity)
    }
}

/**
 * Chooses the episode id to show, starts loading its detail, and routes to the player, or to a
 * pane while there are no sources yet. The remembered position lives here, outside PlayerContent,
 * so it outlives a rebuilt player for the same episode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    episodeId: Int,
    model: HanakoriViewModel,
    onClose: () -> Unit,
    onClosePlaylist: (String) -> Unit,
    onOpenEpisode: (Int) -> Unit,
) {
    val isTelevision = rememberIsTelevision()
    // Leaving clears the view model's episode before the player is popped, and its last frames get the route's
    // (first) id back: the episode shown until then stays, so no player for the first one starts and saves it at 0.
    val shownEpisodeId = remember { mutableIntStateOf(0) }
    // Example: the route holds 5, the user has moved on to 8, and leaving sets the view model's id
    // to 0. The id stays 8 instead of falling back to 5. On the first composition the remembered
    // id is 0, so the route id is used.
    val activeEpisodeId = if (model.playerEpisodeId == 0 && shownEpisodeId.intValue > 0) shownEpisodeId.intValue else episodeId
    // Runs only after a composition is committed, so the remembered id trails the one just
    // computed by one frame.
    SideEffect { shownEpisodeId.intValue = activeEpisodeId }
    // Runs again, in this order, each time the active id changes; the same id across
    // recompositions does not reload.
    LaunchedEffect(activeEpisodeId) {
        openEpisodeFromNav(activeEpisodeId, model)
        model.loadEpisode(activeEpisodeId)
    }
    // Kept per episode, so a player built again for the same episode resumes where the last one stopped.
    val lastKnownPosition = remember(activeEpisodeId) { mutableLongStateOf(0L) }
    val state = model.episodeDetails[activeEpisodeId]
    val response = (state as? AsyncState.Data)?.value
    // Non-empty qualities are required because PlayerContent falls back to qualities.first(),
    // which throws on an empty list.
    if (response != null && response.episode.qualities.isNotEmpty()) {
        // Keying on the episode id throws away all of PlayerContent's remembered state, the
        // ExoPlayer included, when the episode changes, so each episode gets a fresh player.
        key(response.episode.id) {
            PlayerContent(response, model, isTelevision, lastKnownPosition, onClose, onClosePlaylist, onOpenEpisode)
        }
        // Returns early so the pane column below is never composed together with the player.
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        TopAppBar(
            title = DetailPlayerLambdas.playerTopBarTitle,
            navigationIcon = { IconButton(onClick = onClose, content = DetailPlayerLambdas.playerTopBarBackIcon) },
            actions = DetailPlayerLambdas.playerTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        // A detail with no qualities means the sources are still being prepared. An error state
        // shows a retry, and any other state, including no entry yet, shows a spinner.
        when {
            response != null -> {
                // Still processing: poll until the sources come, and stop polling on leave.
                DisposableEffect(activeEpisodeId) {
                    // Polling is keyed on the episode id, so a change of episode stops the old
                    // polling and starts it for the new id.
                    model.awaitEpisodeSources(activeEpisodeId)
                    onDispose { model.cancelEpisodeSourcesPolling(activeEpisodeId) }
                }
                EmptyPane(
                    title = stringResource(R.string.player_processing_title),
                    message = stringResource(if (isTelevision) R.string.player_processing_message_tv else R.string.player_processing_message),
                    onAction = { model.refreshEpisodeSources(activeEpisodeId, true) },
                    actionContent = { Text(stringResource(R.string.player_check_now)) },
                )
            }
            // The retry forces a reload instead of reusing the cached error.
            state is AsyncState.Error -> EmptyPane(
                title = stringResource(R.string.player_open_error),
                message = state.message,
                onAction = { model.loadEpisode(activeEpisodeId, force = true) },
                actionContent = { Text(stringResource(R.string.common_repeat)) },
            )
            else -> LoadingPane(PaddingValues(48.dp))
        }
    }
}

/**
 * Runs playback for one loaded episode. Quality choice flows as follows: the selected label or
 * height picks a quality, the load effect puts its address in the player, and the listener built
 * from the same values reacts to errors and the end of the episode. Nonce counters are bumped only
 * to restart effects whose other keys did not change. Controls, lock, switcher and overlays are
 * layered in a Box above the video and the gesture layer.
 */
@Composable
private fun PlayerContent(
    response: EpisodeDetailResponse,
    model: HanakoriViewModel,
    isTelevision: Boolean,
    lastKnownPosition: MutableLongState,
    onClose: () -> Unit,
    onClosePlaylist: (String) -> Unit,
    onOpenEpisode: (Int) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val activity = remember(context) { context.findComponentActivity() }
    val window = activity?.window
    val episode = response.episode
    // Gives −1 when the current episode is missing from the list.
    val currentIndex = response.episodes.indexOfFirst { it.id == episode.id }
    // Index 0 gives getOrNull(−1), which is null, so the first episode has no previous one.
    val previousEpisode = response.episodes.getOrNull(currentIndex - 1)?.takeIf { currentIndex > 0 }
    // Without the guard, an index of −1 would make getOrNull(0) offer the first episode as "next".
    val nextEpisode = response.episodes.getOrNull(currentIndex + 1)?.takeIf { currentIndex >= 0 }

    val isPlaying = remember { mutableStateOf(false) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val isScrubbing = remember { mutableStateOf(false) }
    // Flag for the listener, so the end of an episode triggers navigation once.
    val endedNavigationHandled = remember { mutableStateOf(false) }
    val playbackIssueMessage = remember { mutableStateOf("") }
    val detectedRotationDegrees = remember { mutableIntStateOf(0) }
    // Bumped to make the AndroidView update block run again and reapply the zoom.
    val transformNonce = remember { mutableIntStateOf(0) }
    // Initial choice comes from the view model's stored preference; both the label and the height
    // are kept so a near match is possible when the label is missing.
    val selectedQualityLabel = remember { mutableStateOf(model.preferredQualityLabel()) }
    val selectedQualityHeight = remember { mutableIntStateOf(model.preferredQualityHeight()) }
    val sourceRecoveryAttempted = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    // Bumping this restarts the 4-second auto-hide timer without changing visibility.
    val controlsNonce = remember { mutableLongStateOf(0L) }
    var controlsPinned by remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }
    val lockedUnlockVisible = remember { mutableStateOf(false) }
    // Same role as controlsNonce, for the 2.5-second timer of the unlock button.
    val lockedUnlockNonce = remember { mutableLongStateOf(0L) }
    var switcherVisible by remember { mutableStateOf(false) }
    var qualityMenuOpen by remember { mutableStateOf(false) }
    var frameMessage by remember { mutableStateOf("") }
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    // Addresses that failed to play are left out of the fallback choices, so recovery cannot go round in circles.
    val failedUrls = remember { mutableStateListOf<String>() }

    val qualities = episode.qualities
    // Only these addresses appear in the quality menu and are offered to the listener for
    // fallback.
    val visibleQualities = qualities.filter { it.playbackUrl !in failedUrls }
    // The chosen label first, else the height closest to the chosen one, else the server's first.
    val selectedQuality = qualities.firstOrNull { it.quality == selectedQualityLabel.value }
        ?: qualities.takeIf { selectedQualityHeight.intValue > 0 }?.minByOrNull { abs(it.height - selectedQualityHeight.intValue) }
        ?: qualities.first()

    // Built once per PlayerContent, which is once per episode because of the key above.
    // playWhenReady starts playback as soon as prepare finishes.
    val player = remember { ExoPlayer.Builder(context).build().apply { playWhenReady = true } }
    // Hides the system bars when fullscreen; a swipe shows them briefly without leaving
    // fullscreen.
    val onFullscreenChanged: (Boolean) -> Unit = { fullscreen ->
        if (window != null) {
            WindowCompat.getInsetsController(window, view).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (fullscreen) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Keyed only on the player, so the bars are hidden once. The disposable receives the
    // fullscreen callback and the position holder.
    DisposableEffect(player) {
        onFullscreenChanged(true)
        PlayerReleaseDisposable(onFullscreenChanged, player, model, response, episode, lastKnownPosition)
    }
    // A new listener is built whenever the selected quality, the visible list or the next episode
    // changes, so the values it captured are current.
    DisposableEffect(player, selectedQuality, visibleQualities, nextEpisode) {
        val listener = PlayerListener(
            player, isPlaying, model, episode, nextEpisode, onOpenEpisode, durationMs, isScrubbing, positionMs,
            endedNavigationHandled, playbackIssueMessage, detectedRotationDegrees, transformNonce, selectedQuality,
            visibleQualities, context, selectedQualityLabel, selectedQualityHeight, sourceRecoveryAttempted,
            controlsVisible, controlsNonce,
        )
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // Loads the selected quality; a switch keeps the position, and a failed address is remembered.
    LaunchedEffect(player, selectedQuality.playbackUrl, sourceRecoveryAttempted.value) {
        // Non-null only if an item was loaded earlier in this player, meaning a quality switch or
        // a recovery.
        val previousUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // A previous address counts as failed only if the player is in an error state when the
        // effect runs again.
        if (previousUrl != null && player.playerError != null) failedUrls += previousUrl
        // The if/else binds around the whole elvis chain. A reload keeps the current position.
        // Otherwise the order is: the remembered position if above 0, then saved progress if it
        // belongs to this episode, then the server's watched seconds (12.5 s → 12 500 ms).
        val startMs = if (previousUrl != null) player.currentPosition else lastKnownPosition.longValue.takeIf { it > 0L }
            ?: model.progressFor(response.title.slug)?.takeIf { it.episodeId == episode.id }?.positionMs
            ?: (response.viewer.watchedSeconds * 1000).toLong()
        // Matches types such as "application/x-mpegURL" or a bare "hls". For other types the mime
        // type is null and ExoPlayer infers the format from the address.
        val hls = selectedQuality.contentType.contains("mpegurl", ignoreCase = true) || selectedQuality.contentType.equals("hls", ignoreCase = true)
        player.setMediaItem(
            MediaItem.Builder().setUri(selectedQuality.playbackUrl).setMimeType(if (hls) MimeTypes.APPLICATION_M3U8 else null).build(),
            startMs,
        )
        // Needed after every setMediaItem; without it the new item never loads.
        player.prepare()
    }
    // Position for the seek bar every half second; progress saved every 15 seconds while playing.
    LaunchedEffect(player) {
        var ticks = 0
        // Loops until the effect is cancelled, which happens when the player key changes or
        // PlayerContent leaves composition.
        while (true) {
            delay(500)
            // The slider owns positionMs while scrubbing, so the ticker does not overwrite the
            // value under the finger.
            if (!isScrubbing.value) positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Updated even while scrubbing, so the position PlayerScreen keeps follows the real
            // playback point.
            lastKnownPosition.longValue = player.currentPosition
            // 30 ticks × 500 ms = 15 s. A tick that lands while paused is skipped until the next
            // multiple of 30. An unknown duration, which is not positive, is saved as 0.
            if (++ticks % 30 == 0 && player.isPlaying) {
                model.saveProgress(response.title.slug, episode.id, episode.name, player.currentPosition, player.duration.takeIf { it > 0L } ?: 0L)
            }
        }
    }
    // Any key change cancels the pending delay and starts a new one, so a tap or a scrub restarts
    // the 4 seconds. Pausing or pinning keeps the controls visible.
    LaunchedEffect(controlsVisible.value, controlsNonce.longValue, isPlaying.value, controlsPinned) {
        if (controlsVisible.value && isPlaying.value && !controlsPinned) {
            delay(4000)
            controlsVisible.value = false
        }
    }
    // Hides the unlock button 2.5 s after it was last shown or tapped.
    LaunchedEffect(lockedUnlockVisible.value, lockedUnlockNonce.longValue) {
        if (lockedUnlockVisible.value) {
            delay(2500)
            lockedUnlockVisible.value = false
        }
    }
    // Clears the message after 3 s. Setting the same text again does not restart the timer,
    // because the key is unchanged.
    LaunchedEffect(frameMessage) {
        if (frameMessage.isNotBlank()) {
            delay(3000)
            frameMessage = ""
        }
    }
    // On television the controls stay up while the episode switcher is open.
    DisposableEffect(switcherVisible) {
        // Pinning happens only on television; the reset disposable receives the setter so it can
        // change the pin when the switcher closes.
        if (isTelevision && switcherVisible) controlsPinned = true
        ControlsPinnedReset(isTelevision) { controlsPinned = it }
    }
    DisposableEffect(locked.value) {
        // Unlocking disposes the earlier run; with no activity there is nothing to lock.
        if (!locked.value || activity == null) return@DisposableEffect OrientationLockNoopDisposable()
        // Saved before overriding, so the restore disposable gets the orientation that was in
        // force before the lock.
        val previousOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        OrientationLockRestoreDisposable(activity, previousOrientation)
    }

    // Brightness and volume gestures.
    val brightnessLevel = remember { mutableFloatStateOf(window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f) }
    DisposableEffect(window) {
        if (window == null) return@DisposableEffect EmptyDisposableEffectResult()
        // Receives the window's brightness from before any gesture, so the original value can be
        // put back.
        RestoreWindowBrightness(window, window.attributes.screenBrightness)
    }
    LaunchedEffect(window) {
        // drop(1) skips the initial value, so the window is not overridden with the 0.5 default
        // until the user changes it. Reassigning attributes is what makes the window apply the
        // change.
        snapshotFlow { brightnessLevel.floatValue }.drop(1).collect { level ->
            window?.let { it.attributes = it.attributes.apply { screenBrightness = level } }
        }
    }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // At least 1, so the fraction on the next line never divides by zero.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    // Fraction 0..1 of the music stream; 7 of 15 → about 0.467.
    val volumeLevel = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume.toFloat()) }
    // The gesture block is started once with pointerInput(Unit), so it reads these holders to see
    // the current level and setter.
    val latestVolumeLevel = rememberUpdatedState(volumeLevel.floatValue)
    val latestOnVolumeChange = rememberUpdatedState<(Float) -> Unit>({ level ->
        volumeLevel.floatValue = level
        // Rounded to a whole step: 0.5 × 15 = 7.5 → 8. Flags 0 show no system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (level * maxVolume).roundToInt(), 0)
    })
    val playerZoomGestureActive = remember { mutableStateOf(false) }
    val videoScale = remember { mutableFloatStateOf(1f) }
    val lastAdjustmentHapticMarker = remember { mutableStateOf<Int?>(null) }
    val adjustmentOverlayTarget = remember { mutableStateOf<PlayerAdjustmentTarget?>(null) }
    val adjustmentOverlayValue = remember { mutableFloatStateOf(0f) }
    val adjustmentOverlayVisible = remember { mutableStateOf(false) }
    val adjustmentOverlayNonce = remember { mutableIntStateOf(0) }
    // Each bump restarts the timer, so the overlay disappears 800 ms after the last adjustment.
    LaunchedEffect(adjustmentOverlayNonce.intValue) {
        delay(800)
        adjustmentOverlayVisible.value = false
    }
    val hapticFeedback = LocalHapticFeedback.current
    val signedIn = model.viewerSession.authenticated

    // Back closes the switcher first; only when it is closed does back leave through the title's
    // slug.
    BackHandler {
        if (switcherVisible) switcherVisible = false else onClosePlaylist(response.title.slug)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Inflates a layout holding a PlayerView. The built-in controller is turned off because
        // Compose draws its own controls.
        AndroidView(
            factory = { ctx ->
                LayoutInflater.from(ctx).inflate(R.layout.player_view_texture, null).also { root ->
                    playerView = root.findViewById<PlayerView>(R.id.player_view)?.apply { useController = false }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                playerView?.player = player
                // The nonce makes the pinch scale be applied again after the video size or tracks change.
                transformNonce.intValue
                playerView?.videoSurfaceView?.apply {
                    scaleX = videoScale.floatValue
                    scaleY = videoScale.floatValue
                }
            },
        )
        // Gesture layer: a tap or the select key toggles the controls, vertical drags adjust, a pinch zooms.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Follows one gesture from the first finger down until every finger is up.
                    // Changes are not consumed, so the other handlers still get the events.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Only events with two or more fingers pressed zoom. Example: scale
                            // 2.5 with a zoom of 1.5 gives 3.75, clamped to 3.
                            if (event.changes.count { it.pressed } > 1) {
                                playerZoomGestureActive.value = true
                                videoScale.floatValue = (videoScale.floatValue * event.calculateZoom()).coerceIn(1f, 3f)
                            }
                        } while (event.changes.any { it.pressed })
                        // Cleared when the gesture ends, so the next drag can adjust again.
                        playerZoomGestureActive.value = false
                    }
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // Gets the zoom flag, both levels, the haptic marker and the overlay
                        // state, and the same brightness holder is passed twice.
                        awaitAdjustmentGesture(
                            playerZoomGestureActive, brightnessLevel, latestVolumeLevel, lastAdjustmentHapticMarker,
                            adjustmentOverlayTarget, adjustmentOverlayValue, adjustmentOverlayVisible, adjustmentOverlayNonce,
                            brightnessLevel, latestOnVolumeChange, hapticFeedback,
                        )
                    }
                }
                .clickable(interactionSource = null, indication = null) {
                    controlsVisible.value = !controlsVisible.value
                    controlsNonce.longValue += 1L
                }
        )
        // While locked this box sits above the gesture layer and shows no controls and no
        // switcher; its tap handler receives the unlock button's visibility and nonce.
        if (locked.value) {
            Box(Modifier.fillMaxSize().pointerInput(Unit, remember { LockedUnlockTapHandler(lockedUnlockVisible, lockedUnlockNonce) })) {
                if (lockedUnlockVisible.value) {
                    IconButton(onClick = { locked.value = false }, modifier = Modifier.align(Alignment.Center).tvFocusHighlight(RoundedCornerShape(24.dp))) {
                        Icon(Icons.Rounded.LockOpen, contentDescription = null, tint = Color.White)
                    }
                }
            }
        } else if (controlsVisible.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), content = DetailPlayerLambdas.playerScrimContent)
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(24.dp)),
                    content = if (isTelevision) DetailPlayerLambdas.tvPlayerBackIcon else DetailPlayerLambdas.playerBackIcon,
                )
                Column(Modifier.weight(1f)) {
                    Text(response.title.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        episode.name.ifBlank { stringResource(R.string.player_title) },
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Signed-out users get only a message, and nothing is sent.
                TextButton(
                    onClick = {
                        if (!signedIn) {
                            frameMessage = context.getString(R.string.player_save_frame_auth_required)
                            return@TextButton
                        }
                        // The shown frame as base64 JPEG; without a picture the server captures the frame.
                        val imageData = (playerView?.videoSurfaceView as? TextureView)?.bitmap?.let { bitmap ->
                            val out = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            // JPEG at quality 90; NO_WRAP keeps the base64 on one line. The
                            // position goes in seconds with a fraction: 12 345 ms → 12.345.
                            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                        }.orEmpty()
                        model.saveEpisodeScreenshot(
                            episode.id, imageData, player.currentPosition / 1000.0, selectedQuality.height,
                            onSuccess = { frameMessage = it }, onError = { frameMessage = it },
                        )
                    },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                ) {
                    // Television shows the long labels and phones the short ones, each in a
                    // signed-out and a signed-in form.
                    Text(
                        stringResource(
                            when {
                                !signedIn && isTelevision -> R.string.player_save_frame_auth_required
                                !signedIn -> R.string.player_save_frame_auth_required_short
                                isTelevision -> R.string.player_save_frame
                                else -> R.string.player_save_frame_short
                            }
                        ),
                        color = Color.White,
                    )
                }
                Box {
                    TextButton(onClick = { qualityMenuOpen = true }, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
                        Text("${stringResource(R.string.player_quality)}: ${qualityDisplayLabel(selectedQuality)}", color = Color.White)
                    }
                    DropdownMenu(expanded = qualityMenuOpen, onDismissRequest = { qualityMenuOpen = false }) {
                        // Lists only qualities whose address has not failed.
                        visibleQualities.forEach { quality ->
                            DropdownMenuItem(
                                text = { Text(qualityDisplayLabel(quality)) },
                                onClick = {
                                    qualityMenuOpen = false
                                    selectedQualityLabel.value = quality.quality
                                    selectedQualityHeight.intValue = quality.height
                                    model.savePreferredQuality(quality.quality, quality.height)
                                },
                            )
                        }
                    }
                }
                // Opens the current stream outside the app, where it can be downloaded.
                IconButton(
                    onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedQuality.playbackUrl))) } },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(24.dp)),
                    content = DetailPlayerLambdas.downloadIcon,
                )
                IconButton(onClick = { switcherVisible = !switcherVisible }, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(24.dp))) {
                    Icon(Icons.Rounded.VideoLibrary, contentDescription = stringResource(R.string.player_episode_switcher_title), tint = Color.White)
                }
                IconButton(onClick = { locked.value = true }, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(24.dp))) {
                    Icon(Icons.Rounded.Lock, contentDescription = null, tint = Color.White)
                }
            }
            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled when the current episode is first, or when it is missing from the list.
                TextButton(
                    onClick = { previousEpisode?.let { onOpenEpisode(it.id) } },
                    enabled = previousEpisode != null,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                ) {
                    if (isTelevision) Text(stringResource(R.string.player_previous_episode)) else DetailPlayerLambdas.previousEpisodeShortLabel(this)
                }
                // Toggles on the player's live state; the icon follows the isPlaying state that
                // the listener updates.
                IconButton(
                    onClick = { if (player.isPlaying) player.pause() else player.play() },
                    modifier = Modifier.size(64.dp).tvFocusHighlight(RoundedCornerShape(32.dp)),
                ) {
                    Icon(if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                }
                TextButton(
                    onClick = { nextEpisode?.let { onOpenEpisode(it.id) } },
                    enabled = nextEpisode != null,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                    content = if (isTelevision) DetailPlayerLambdas.nextEpisodeLabel else DetailPlayerLambdas.nextEpisodeShortLabel,
                )
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Thumbnails appear only while scrubbing, and only with a sprite address, a column
                // count and an interval, which rules out division by zero below.
                if (isScrubbing.value && episode.previewSpriteUrl.isNotBlank() && episode.previewColumns > 0 && episode.previewIntervalSeconds > 0) {
                    // Example: interval 10 s at 125 000 ms → 12.5 → frame 12. With 5 columns and
                    // 160×90 frames that is column 2, row 2, so x = 320 and y = 180.
                    val index = (positionMs.longValue / 1000.0 / episode.previewIntervalSeconds).toInt()
                    val frameSpec = TimelinePreviewFrameSpec(
                        episode.previewSpriteUrl,
                        index % episode.previewColumns * episode.previewFrameWidth,
                        index / episode.previewColumns * episode.previewFrameHeight,
                        episode.previewFrameWidth,
                        episode.previewFrameHeight,
                    )
                    val rotation = detectedRotationDegrees.intValue
                    AndroidView(
                        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.MATRIX } },
                        modifier = Modifier.align(Alignment.CenterHorizontally).size(160.dp, 90.dp),
                        update = { imageView ->
                            val sameImage = (imageView.tag as? TimelinePreviewFrameSpec)?.imageUrl == frameSpec.imageUrl
                            imageView.tag = frameSpec
                            if (sameImage) {
                                // Posted, so the matrix is computed on a later pass of the view's
                                // message queue, when its size is read.
                                imageView.post(TimelinePreviewSpriteFrameRequest(imageView, frameSpec, rotation, false, false))
                            } else {
                                imageView.context.imageLoader.enqueue(
                                    ImageRequest.Builder(imageView.context)
                                        .data(frameSpec.imageUrl)
                                        .size(Size.ORIGINAL)
                                        .target(TimelinePreviewSpriteTarget(imageView, frameSpec, imageView, frameSpec, rotation, false, false))
                                        .build()
                                )
                            }
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.player_position, formatPlaybackTime(positionMs.longValue), formatPlaybackTime(durationMs.longValue)),
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The value is clamped to the duration, and the range is at least 0..1, so a
                    // duration of 0 still gives a valid slider.
                    Slider(
                        value = positionMs.longValue.toFloat().coerceAtMost(durationMs.longValue.toFloat()),
                        onValueChange = {
                            isScrubbing.value = true
                            positionMs.longValue = it.toLong()
                            controlsNonce.longValue += 1L
                        },
                        valueRange = 0f..durationMs.longValue.coerceAtLeast(1L).toFloat(),
                        onValueChangeFinished = {
                            player.seekTo(positionMs.longValue)
                            isScrubbing.value = false
                        },
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    )
                    // Skips the usual 85-second opening.
                    TextButton(
                        onClick = { player.seekTo(player.currentPosition + 85_000L) },
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                        content = DetailPlayerLambdas.skipIntroLabel,
                    )
                }
            }
        }
        // Hidden while locked, even if it was opened before locking.
        if (switcherVisible && !locked.value) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.8f)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.player_episode_switcher_title), color = Color.White, modifier = Modifier.weight(1f))
                    IconButton(onClick = { switcherVisible = false }, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(24.dp)), content = DetailPlayerLambdas.closeIcon)
                }
                // Rebuilt only when the list, the current id or the callback changes.
                val inlineItem = remember(response.episodes, episode.id, onOpenEpisode) {
                    PlayerInlineEpisodeItem(response.episodes, episode.id, onOpenEpisode)
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys by episode id, so items keep their identity if the list changes.
                    items(response.episodes.size, key = { response.episodes[it].id }) { index ->
                        with(inlineItem) { Item(index) }
                    }
                }
            }
        }
        if (adjustmentOverlayVisible.value) {
            Row(
                Modifier.align(Alignment.TopCenter).padding(top = 64.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any target other than brightness, null included, shows the volume icon.
                val icon = if (adjustmentOverlayTarget.value == PlayerAdjustmentTarget.Brightness) Icons.Rounded.BrightnessMedium else Icons.AutoMirrored.Rounded.VolumeUp
                Icon(icon, contentDescription = null, tint = Color.White)
                // Example: 0.467 → 46.7 → "47%".
                Text("${(adjustmentOverlayValue.floatValue * 100).roundToInt()}%", color = Color.White, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // A frame-save message takes priority over a playback problem; the two are never shown
        // together.
        val message = frameMessage.ifBlank { playbackIssueMessage.value }
        if (message.isNotBlank()) {
            Text(
                message,
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).padding(top = 120.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(12.dp),
            )
        }
    }
}
