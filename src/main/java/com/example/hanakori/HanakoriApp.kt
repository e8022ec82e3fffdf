/*
 * Root Compose shell that builds one NavController and shares a single HanakoriViewModel with
 * every screen through HanakoriNavHost. It picks the chrome from the current route: a TV
 * navigation rail, a floating bottom bar on phones when the route is a root tab, or no chrome on
 * inner screens. Side effects mirror lifecycle start and stop into online presence, log each route
 * template as a crash breadcrumb, and route incoming deep links for auth callbacks, titles and
 * episodes. Update prompt and download dialogs are driven purely by view-model state. Player
 * navigation always goes through navigateToPlayer and closePlayerToWatchList, which keep the view
 * model's player episode in step with the back stack.
 */
package com.example.hanakori

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.hanakori.data.SelectedFilterChip
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

/**
 * Bare route names. Screens with arguments are registered as templates such as "title/{slug}" and
 * reached with filled paths such as "title/abc". Destination checks compare against the template
 * string, not the filled path.
 */
const val CATALOG_ROUTE = "catalog"
const val FAVORITES_ROUTE = "favorites"
const val PROFILE_ROUTE = "profile"
const val SETTINGS_ROUTE = "settings"
const val AUTH_ROUTE = "auth"
const val TITLE_ROUTE = "title"

const val WATCH_ROUTE = "watch"

const val COMMENTS_ROUTE = "comments"

const val PLAYER_ROUTE = "player"

/**
 * Entry composable. pendingDeepLink is handled once per distinct value, and onDeepLinkConsumed is
 * called only for links that were acted on. Links that were not acted on are left for the caller
 * to keep or clear.
 */
@Composable
fun HanakoriApp(
    viewModel: HanakoriViewModel = viewModel(),
    pendingDeepLink: String? = null,
    onDeepLinkConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = rememberNavController()
    val isTelevision = rememberIsTelevision()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route template of the top entry, for example "player/{episodeId}", never the
    // filled-in path. It is empty until the back stack has an entry.
    val currentRoute = backStackEntry?.destination?.route.orEmpty()
    // A prefix match, so any route whose template begins with a root destination's route string
    // also counts as root navigation and gets the rail or bottom bar.
    val isRootNavigation = RootDestination.entries.any { currentRoute.startsWith(it.route) }

    // Landscape is requested only while the player template is on top and the device is not a
    // television.
    PlayerLandscapeOrientationEffect(
        active = currentRoute == "$PLAYER_ROUTE/{episodeId}" && !isTelevision,
    )

    // Keyed on both owner and view model, so a change to either disposes the old observer
    // (presence off) and registers a new one.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setOnlinePresenceActive(true)
                Lifecycle.Event.ON_STOP -> viewModel.setOnlinePresenceActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // If the owner is already started when the effect runs, presence is set active right away
        // rather than waiting for the next start event.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            viewModel.setOnlinePresenceActive(true)
        }
        // Leaving composition turns presence off and detaches the observer, so a disposed shell
        // never keeps reporting presence.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.setOnlinePresenceActive(false)
        }
    }

    // Keyed on the template string, so going from one title to another (same "title/{slug}") logs
    // no new breadcrumb; only a change of template does.
    LaunchedEffect(currentRoute) {
        RemoteCrashReporter.breadcrumb("route:$currentRoute")
    }

    // Reruns whenever pendingDeepLink changes; a null link is treated as an empty string for all
    // checks below.
    LaunchedEffect(pendingDeepLink) {
        val link = pendingDeepLink.orEmpty()
        // A non-null result from parseMobileAuthCallback marks the link as an auth callback, just
        // as the two auth prefixes checked next do.
        val externalTokenPayload = parseMobileAuthCallback(link, "", "")
        val isAuthCompleteLink = link.startsWith(MOBILE_AUTH_APP_LINK) ||
            link.startsWith("hanakori://auth/complete")
        if (isAuthCompleteLink || externalTokenPayload != null) {
            // The whole link goes to completeExternalAuth. Its callback pops back only if the auth
            // screen is still on top. The link is marked consumed immediately, without waiting for
            // that callback.
            viewModel.completeExternalAuth(link, {
                if (navController.currentDestination?.route == AUTH_ROUTE) {
                    navController.navigateUp()
                }
            })
            onDeepLinkConsumed()
            return@LaunchedEffect
        }
        // Links outside the app's custom scheme return without calling onDeepLinkConsumed, so they
        // stay pending. So do unknown hosts, blank slugs and invalid episode ids below.
        if (!link.startsWith("hanakori://")) {
            return@LaunchedEffect
        }
        val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return@LaunchedEffect
        val targetType = uri.host.orEmpty()
        when (targetType) {
            "title" -> {
                val slug = uri.pathSegments.firstOrNull().orEmpty()
                if (slug.isNotBlank()) {
                    navController.navigate("$TITLE_ROUTE/$slug")
                    onDeepLinkConsumed()
                }
            }
            "episode" -> {
                val episodeId = uri.pathSegments.firstOrNull()?.toIntOrNull() ?: 0
                if (episodeId > 0) {
                    navigateToPlayer(navController = navController, episodeId = episodeId, viewModel = viewModel)
                    onDeepLinkConsumed()
                }
            }
        }
    }

    // Television on a root route: a side navigation rail wraps the nav host.
    if (isRootNavigation && isTelevision) {
        // One focus modifier per destination, built in the same order as the entries loop below,
        // so itemFocusModifiers[index] always matches its item.
        val itemFocusModifiers = RootDestination.entries.map {
            Modifier.tvFocusHighlight(RoundedCornerShape(20.dp), 1.08f)
        }
        val navigationContainerColor = ColorTokens.surfaceLiftHigh.copy(alpha = 0.98f)
        val navigationSuiteColors = NavigationSuiteDefaults.colors(
            navigationBarContainerColor = navigationContainerColor,
            navigationRailContainerColor = navigationContainerColor,
            navigationDrawerContainerColor = navigationContainerColor,
        )

        // The rail layout is forced rather than chosen from window size, and the scaffold is
        // transparent so AppBackdrop's gradient shows through.
        NavigationSuiteScaffold(
            layoutType = NavigationSuiteType.NavigationRail,
            containerColor = Color.Transparent,
            navigationSuiteColors = navigationSuiteColors,
            navigationSuiteItems = {
                RootDestination.entries.forEachIndexed { index, destination ->
                    item(
                        selected = currentRoute.startsWith(destination.route),
                        onClick = { navigateToRootDestination(navController, destination.route) },
                        icon = { Icon(destination.icon, null) },
                        label = { Text(stringResource(destination.labelRes)) },
                        modifier = itemFocusModifiers[index],
                    )
                }
            },
        ) {
            AppBackdrop {
                HanakoriNavHost(
                    navController = navController,
                    model = viewModel,
                )
            }
        }
    } else {
        // On a phone root route the bar floats over the content. The 88dp bottom padding clears
        // the bar's 68dp row plus 8dp vertical padding on each side (84dp), before system
        // navigation-bar insets.
        if (isRootNavigation) {
            Box(modifier = Modifier.fillMaxSize()) {
                AppBackdrop {
                    HanakoriNavHost(
                        navController = navController,
                        model = viewModel,
                        modifier = Modifier.padding(bottom = 88.dp),
                    )
                }
                ModernRootNavigationBar(
                    currentRoute = currentRoute,
                    onNavigate = { route -> navigateToRootDestination(navController, route) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        } else {
            // Inner screens such as title, player and comments get no navigation chrome.
            AppBackdrop {
                HanakoriNavHost(
                    navController = navController,
                    model = viewModel,
                )
            }
        }
    }

    // Shown only when an update exists and showAppUpdatePrompt is true. For a forced update,
    // outside taps and back do nothing and the "later" button is omitted.
    viewModel.availableAppUpdate?.takeIf { viewModel.showAppUpdatePrompt }?.let { update ->
        AlertDialog(
            onDismissRequest = {
                if (!update.force) {
                    viewModel.dismissAppUpdatePrompt()
                }
            },
            title = { Text(stringResource(R.string.update_dialog_title)) },
            text = {
                Text(
                    buildString {
                        // The body is the formatted message with the update file name and the
                        // running version name. Release notes follow after a blank line only when
                        // they are not blank.
                        append(
                            context.getString(
                                R.string.update_dialog_body,
                                update.fileName,
                                viewModel.appVersionName,
                            ),
                        )
                        if (update.body.isNotBlank()) {
                            append("\n\n")
                            append(update.body)
                        }
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!viewModel.startAppUpdateDownload(update)) {
                            // Runs when the in-app download did not start: the download URL opens
                            // externally and the prompt is marked shown. That happens whatever
                            // openExternalUrl returns.
                            openExternalUrl(context, update.downloadUrl)
                            viewModel.markAppUpdatePromptShown()
                        }
                    },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                ) {
                    Text(stringResource(R.string.update_dialog_open_download))
                }
            },
            dismissButton = {
                if (!update.force) {
                    TextButton(
                        onClick = viewModel::dismissAppUpdatePrompt,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp)),
                    ) {
                        Text(stringResource(R.string.update_dialog_later))
                    }
                }
            },
        )
    }

    // Every status except Idle shows the download dialog, so Idle is the only state with no
    // dialog.
    viewModel.appUpdateDownloadState.takeIf { it.status != AppUpdateDownloadStatus.Idle }?.let { state ->
        AppUpdateDownloadDialog(
            state = state,
            onInstall = {
                if (!viewModel.openDownloadedAppUpdateInstaller(context)) {
                    // If the downloaded installer cannot be opened, the download URL opens
                    // externally instead. With no update attached the URL is blank, which
                    // openExternalUrl declines.
                    openExternalUrl(context, state.update?.downloadUrl.orEmpty())
                }
            },
            onDismiss = viewModel::clearAppUpdateDownloadState,
            onOpenExternal = {
                openExternalUrl(context, state.update?.downloadUrl.orEmpty())
                viewModel.clearAppUpdateDownloadState()
            },
        )
    }
}

/**
 * Renders one download state. Each status picks its title, body and confirm button. Closing is
 * possible only when not downloading and the update is not forced, and the same rule guards both
 * onDismissRequest and the dismiss button.
 */
@Composable
private fun AppUpdateDownloadDialog(
    state: AppUpdateDownloadState,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onOpenExternal: () -> Unit,
) {
    val update = state.update
    // Falls back to a fixed file name when the update is missing or its name is blank.
    val fileName = update?.fileName.orEmpty().ifBlank { "hanakori-update.apk" }
    val title = when (state.status) {
        AppUpdateDownloadStatus.Downloading -> stringResource(R.string.update_download_title)
        AppUpdateDownloadStatus.ReadyToInstall -> stringResource(R.string.update_download_ready_title)
        AppUpdateDownloadStatus.Failed -> stringResource(R.string.update_download_failed_title)
        // The Idle branch keeps the when complete. HanakoriApp filters Idle out before this dialog
        // is shown.
        AppUpdateDownloadStatus.Idle -> ""
    }
    val progressFraction = state.progressFraction

    AlertDialog(
        onDismissRequest = {
            if (state.status != AppUpdateDownloadStatus.Downloading && update?.force != true) {
                onDismiss()
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                when (state.status) {
                    AppUpdateDownloadStatus.Downloading -> {
                        Text(stringResource(R.string.update_download_file, fileName))
                        Box(modifier = Modifier.height(14.dp))
                        // A determinate bar with a percentage is shown only when the total size is
                        // known and positive. Otherwise an indeterminate bar shows just the bytes
                        // received so far.
                        if (state.totalBytes > 0L) {
                            LinearProgressIndicator(
                                progress = { progressFraction },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Box(modifier = Modifier.height(8.dp))
                            // The percentage is the fraction times 100, truncated and clamped. For
                            // example 0.537 becomes 53, and any value above 1 shows as 100.
                            Text(
                                stringResource(
                                    R.string.update_download_progress,
                                    formatUpdateBytes(state.bytesDownloaded),
                                    formatUpdateBytes(state.totalBytes),
                                    (progressFraction * 100f).toInt().coerceIn(0, 100),
                                ),
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Box(modifier = Modifier.height(8.dp))
                            Text(
                                stringResource(
                                    R.string.update_download_progress_unknown,
                                    formatUpdateBytes(state.bytesDownloaded),
                                ),
                            )
                        }
                    }
                    AppUpdateDownloadStatus.ReadyToInstall -> {
                        Text(stringResource(R.string.update_download_ready_body, fileName))
                    }
                    AppUpdateDownloadStatus.Failed -> {
                        // Uses the state's error message when it is not blank, else a generic
                        // failure text.
                        Text(
                            state.errorMessage?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.update_download_failed_body),
                        )
                    }
                    AppUpdateDownloadStatus.Idle -> Unit
                }
            }
        },
        confirmButton = {
            when (state.status) {
                AppUpdateDownloadStatus.ReadyToInstall -> {
                    TextButton(onClick = onInstall, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
                        Text(stringResource(R.string.update_install_now))
                    }
                }
                AppUpdateDownloadStatus.Failed -> {
                    // In the failed state, confirm opens the download URL externally and clears
                    // the download state (see onOpenExternal in HanakoriApp).
                    TextButton(onClick = onOpenExternal, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
                        Text(stringResource(R.string.update_dialog_ok))
                    }
                }
                AppUpdateDownloadStatus.Downloading -> {
                    // A disabled button that only shows that the download is running. No action is
                    // possible until the status changes.
                    TextButton(onClick = { }, enabled = false) {
                        Text(stringResource(R.string.update_download_in_progress))
                    }
                }
                AppUpdateDownloadStatus.Idle -> Unit
            }
        },
        dismissButton = {
            if (state.status != AppUpdateDownloadStatus.Downloading && update?.force != true) {
                TextButton(onClick = onDismiss, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
                    Text(stringResource(R.string.update_download_close))
                }
            }
        },
    )
}

/**
 * Divides by 1024 until the value is under 1024 or the largest unit is reached. Bytes print as a
 * whole number; larger units print with one decimal in Locale.US, so the separator is always a
 * dot. For example 1572864 becomes 1536 and then 1.5, giving "1.5 МБ". Negative input prints as "0
 * Б", and sizes past the last unit stay in it, as in "5120.0 ГБ".
 */
private fun formatUpdateBytes(bytes: Long): String {
    val safeBytes = bytes.coerceAtLeast(0L)
    val kb = 1024.0
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var value = safeBytes.toDouble()
    var unitIndex = 0
    while (value >= kb && unitIndex < units.lastIndex) {
        value /= kb
        unitIndex += 1
    }
    return if (unitIndex == 0) {
        "${value.toLong()} ${units[unitIndex]}"
    } else {
        String.format(Locale.US, "%.1f %s", value, units[unitIndex])
    }
}

/**
 * Floating rounded bar with one equal-width item per RootDestination entry. Selection uses the
 * same route prefix match as the TV rail.
 */
@Composable
private fun ModernRootNavigationBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding lifts the bar above the system navigation bar, so it is not drawn
    // under gesture or button areas.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(28.dp),
        color = ColorTokens.surfaceLiftHigh.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, ColorTokens.cardBorder.copy(alpha = 0.24f)),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RootDestination.entries.forEach { destination ->
                ModernRootNavigationItem(
                    destination = destination,
                    selected = currentRoute.startsWith(destination.route),
                    onClick = { onNavigate(destination.route) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * One bar item. Scale, tints and background animate over 190ms toward their selected or unselected
 * targets. The icon size switches between 22dp and 24dp at once, without animating.
 */
@Composable
private fun ModernRootNavigationItem(
    destination: RootDestination,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val animatedScale by animateFloatAsState(
        targetValue = if (selected) 1.04f else 1f,
        animationSpec = tween(190),
        label = "rootNavScale",
    )
    val animatedIconTint by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(190),
        label = "rootNavIconTint",
    )
    val animatedLabelTint by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
        animationSpec = tween(190),
        label = "rootNavLabelTint",
    )
    val animatedBackground by animateColorAsState(
        targetValue = if (selected) ColorTokens.surface.copy(alpha = 0.7f) else Color.Transparent,
        animationSpec = tween(190),
        label = "rootNavBackground",
    )
    // Remembered so the same interaction source survives recomposition. With indication set to
    // null below, a tap shows no ripple; only the selection animations give feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Surface(
        modifier = modifier
            .height(56.dp)
            .graphicsLayer {
                scaleX = animatedScale
                scaleY = animatedScale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(22.dp),
        color = animatedBackground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = destination.icon,
                contentDescription = null,
                modifier = Modifier.size(if (selected) 24.dp else 22.dp),
                tint = animatedIconTint,
            )
            Text(
                text = stringResource(destination.labelRes),
                color = animatedLabelTint,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
        }
    }
}

/**
 * Graph for all screens, with the catalog as start destination. Every screen gets the same view
 * model instance, so state such as catalog filters and the player episode is shared.
 */
@Composable
private fun HanakoriNavHost(
    navController: NavHostController,
    model: HanakoriViewModel,
    modifier: Modifier = Modifier,
) {
    NavHost(
        navController = navController,
        startDestination = CATALOG_ROUTE,
        modifier = modifier.fillMaxSize(),
    ) {
        composable(CATALOG_ROUTE) {
            CatalogScreen(
                model = model,
                onOpenTitle = { slug -> navController.navigate("$TITLE_ROUTE/$slug") },
            )
        }
        composable(FAVORITES_ROUTE) {
            FavoritesScreen(
                model = model,
                onOpenTitle = { slug -> navController.navigate("$TITLE_ROUTE/$slug") },
                onGoToCatalog = { navigateToRootDestination(navController, CATALOG_ROUTE) },
            )
        }
        composable(PROFILE_ROUTE) {
            ProfileScreen(
                model = model,
                onOpenAuth = { navController.navigate(AUTH_ROUTE) },
            )
        }
        composable(SETTINGS_ROUTE) {
            SettingsScreen(model = model)
        }
        composable(AUTH_ROUTE) {
            AuthScreen(
                model = model,
                onBack = { navController.navigateUp() },
                onLogin = { navController.navigateUp() },
            )
        }
        // The slug comes from the route argument and becomes empty if it is absent.
        composable("$TITLE_ROUTE/{slug}") { backStack ->
            val slug = backStack.arguments?.getString("slug").orEmpty()
            // onOpenCategory applies the badge as a catalog filter chip, then pops back to the
            // catalog entry and keeps it. If the catalog is not on the back stack, popBackStack
            // finds nothing and the screen stays where it is.
            TitleScreen(
                slug = slug,
                model = model,
                onBack = { navController.navigateUp() },
                onOpenAuth = { navController.navigate(AUTH_ROUTE) },
                onOpenEpisodes = { navController.navigate("$WATCH_ROUTE/$slug") },
                onWatchEpisode = { episodeId -> navigateToPlayer(navController = navController, episodeId = episodeId, viewModel = model) },
                onOpenComments = { navController.navigate("$COMMENTS_ROUTE/$slug") },
                onOpenCategory = { badge ->
                    model.applyCatalogFilterChip(
                        SelectedFilterChip(
                            badge.category,
                            badge.categorySlug,
                            badge.name,
                            badge.slug,
                        ),
                    )
                    navController.popBackStack(CATALOG_ROUTE, inclusive = false)
                },
            )
        }
        composable("$COMMENTS_ROUTE/{slug}") { backStack ->
            val slug = backStack.arguments?.getString("slug").orEmpty()
            CommentsScreen(
                slug = slug,
                model = model,
                onBack = { navController.navigateUp() },
                onOpenAuth = { navController.navigate(AUTH_ROUTE) },
            )
        }
        composable("$WATCH_ROUTE/{slug}") { backStack ->
            val slug = backStack.arguments?.getString("slug").orEmpty()
            PlaybackSelectionScreen(
                slug = slug,
                model = model,
                onBack = { navController.navigateUp() },
                onWatchEpisode = { episodeId -> navigateToPlayer(navController = navController, episodeId = episodeId, viewModel = model) },
            )
        }
        composable("$PLAYER_ROUTE/{episodeId}") { backStack ->
            val routeEpisodeId = backStack.arguments?.getString("episodeId")?.toIntOrNull() ?: 0
            // Opens the route's episode whenever the route id changes, including the first time
            // the entry is composed, such as after a deep link. Non-positive ids are ignored.
            LaunchedEffect(routeEpisodeId) {
                if (routeEpisodeId > 0) {
                    model.openPlayerEpisode(routeEpisodeId)
                }
            }
            // Prefers the view model's episode over the route argument. In-place switches from
            // navigateToPlayer change playerEpisodeId but leave the route's episodeId as it was.
            // The route id is used when the view-model value is not positive.
            val episodeId = model.playerEpisodeId.takeIf { it > 0 } ?: routeEpisodeId
            // On close, the title slug comes from the loaded episode detail. If that detail is not
            // yet AsyncState.Data, the slug is blank and closePlayerToWatchList only pops the
            // player. Next-episode taps go through navigateToPlayer, which switches in place.
            PlayerScreen(
                episodeId = episodeId,
                model = model,
                onClose = {
                    val detail = (model.episodeDetails[episodeId] as? AsyncState.Data)?.value
                    closePlayerToWatchList(
                        navController = navController,
                        titleSlug = detail?.title?.slug.orEmpty(),
                        closedEpisodeId = episodeId,
                        viewModel = model,
                    )
                },
                onClosePlaylist = { titleSlug ->
                    closePlayerToWatchList(
                        navController = navController,
                        titleSlug = titleSlug,
                        closedEpisodeId = episodeId,
                        viewModel = model,
                    )
                },
                onOpenEpisode = { nextEpisodeId -> navigateToPlayer(navController = navController, episodeId = nextEpisodeId, viewModel = model) },
            )
        }
    }
}

/**
 * Single entry point for showing an episode; ids of zero or below are ignored.
 */
private fun navigateToPlayer(
    navController: NavHostController,
    episodeId: Int,
    viewModel: HanakoriViewModel,
) {
    if (episodeId <= 0) return
    if (navController.currentDestination?.route == "$PLAYER_ROUTE/{episodeId}") {
        // Already on the player: switch the episode in place.
        viewModel.openPlayerEpisode(episodeId)
        return
    }
    // The view model gets the episode before the route is pushed, so it already holds it when the
    // player entry first composes.
    viewModel.openPlayerEpisode(episodeId)
    // launchSingleTop keeps a second player entry from being pushed directly on top of an existing
    // one.
    navController.navigate("$PLAYER_ROUTE/$episodeId") {
        launchSingleTop = true
    }
}

/**
 * Leaves the player in a fixed order. It asks the watch list to focus the closed episode, clears
 * the player episode, pops every player entry, then shows the title's watch list unless that list
 * is already on top.
 */
private fun closePlayerToWatchList(
    navController: NavHostController,
    titleSlug: String,
    closedEpisodeId: Int,
    viewModel: HanakoriViewModel,
) {
    if (closedEpisodeId > 0) {
        viewModel.requestWatchFocusEpisode(closedEpisodeId)
    }
    viewModel.clearPlayerEpisode()
    // Loops in case several player entries are stacked. It stops when the top is no longer the
    // player or when popBackStack reports there was nothing to pop.
    while (navController.currentDestination?.route == "$PLAYER_ROUTE/{episodeId}") {
        if (!navController.popBackStack()) {
            break
        }
    }
    // A slug that is blank after trimming means there is no watch list to show, so closing ends
    // after the pops.
    val normalizedSlug = titleSlug.trim()
    if (normalizedSlug.isBlank()) return
    val watchRoute = "$WATCH_ROUTE/$normalizedSlug"
    val currentRoute = navController.currentDestination?.route.orEmpty()
    // Both the template and the slug argument must match. For example the stack catalog,
    // title/abc, watch/abc, player/42 pops to watch/abc and stops here. The stack catalog,
    // player/42 pops to catalog and then pushes watch/abc.
    if (currentRoute == "$WATCH_ROUTE/{slug}" &&
        navController.currentBackStackEntry?.arguments?.getString("slug") == normalizedSlug
    ) {
        // Already on the watch screen for this title.
        return
    }
    // launchSingleTop keeps a duplicate watch entry from being pushed directly on top of one
    // already there.
    navController.navigate(watchRoute) {
        launchSingleTop = true
    }
}

/**
 * Tab switching: pops everything above the start destination while saving its state, avoids
 * duplicate tab entries, and restores a tab's saved stack when returning to it. Back from any tab
 * therefore returns to the catalog.
 */
private fun navigateToRootDestination(
    navController: NavHostController,
    route: String,
) {
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Fills the whole area with a fixed three-colour vertical gradient behind every screen.
 */
@Composable
private fun AppBackdrop(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF050D18),
                        Color(0xFF07101C),
                        Color(0xFF091522),
                    ),
                ),
            ),
    ) {
        content()
    }
}

/**
 * Trims the URL and returns false for blank input. Otherwise it starts a browsable VIEW intent and
 * returns true once startActivity returns. Only ActivityNotFoundException is caught and turned
 * into false; any other exception from parsing or starting the activity propagates.
 */
fun openExternalUrl(context: Context, url: String): Boolean {
    val cleanUrl = url.trim()
    if (cleanUrl.isBlank()) {
        return false
    }
    return try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            },
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
