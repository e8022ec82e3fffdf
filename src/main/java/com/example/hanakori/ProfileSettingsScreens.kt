/*
 * Composable screens for the viewer's profile and the app settings, reading all state from
 * HanakoriViewModel and sending every action back to it. ProfileScreen keeps the dialog state
 * locally: ProfileUserCard only reports which edit the user picked, and ProfileScreen opens the
 * matching dialog. One image picker serves both the avatar and the cover, and the pending
 * mediaAction decides which upload receives the picked Uri. Dialogs close through callbacks handed
 * to the model's methods rather than right after the call. SettingsScreen is built from
 * SettingsCard containers and SettingsSwitchRow rows whose switches show model flags and forward
 * changes to setters.
 */
package com.example.hanakori

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hanakori.data.ViewerUser
import com.example.hanakori.ui.theme.ColorTokens

/**
 * Shows either a guest card with a sign-in button or the user card, plus up to three dialogs:
 * media change, profile info edit and a model message. Each dialog is placed after the scrolling
 * Column, so it overlays the page rather than scrolling with it.
 */
@Composable
fun ProfileScreen(
    model: HanakoriViewModel,
    onOpenAuth: () -> Unit,
) {
    val session = model.viewerSession
    val user = session.user
    val busy = model.profileMediaBusy
    // Holds two things at once. A non-null value means the media dialog is open, and it also names
    // the upload target when the picker returns. Null means there is no dialog and no target.
    var mediaAction by remember { mutableStateOf<ProfileMediaAction?>(null) }
    var infoOpen by remember { mutableStateOf(false) }
    // The callback reads mediaAction when the result arrives, not when the picker was launched. A
    // null Uri (the picker was cancelled) does nothing and leaves the dialog open. If mediaAction
    // became null in the meantime, the picked image is ignored. Each upload's callback clears
    // mediaAction, so the dialog stays open until the model calls back.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            when (mediaAction) {
                ProfileMediaAction.Avatar -> model.uploadProfileAvatar(uri) { mediaAction = null }
                ProfileMediaAction.Cover -> model.uploadProfileCover(uri) { mediaAction = null }
                null -> Unit
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.profile_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.profile_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The guest card appears when the session is not authenticated and also when it is
        // authenticated but has no user object. This lets the user branch below use user as
        // non-null.
        if (!session.authenticated || user == null) {
            SettingsCard {
                Text(stringResource(R.string.profile_guest_name), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.profile_sign_in_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = onOpenAuth, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))) {
                    Text(stringResource(R.string.settings_login))
                }
            }
        } else {
            // The card's callbacks only set local state here. Choosing Avatar or Cover opens the
            // media dialog, and choosing info sets infoOpen.
            ProfileUserCard(
                user = user,
                onMediaAction = { mediaAction = it },
                onEditInfo = { infoOpen = true },
            )
        }
        // The same busy flag also disables the pick, remove and save buttons in the dialogs. This
        // keeps a second upload or edit from starting while one is running.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.profile_media_uploading))
            }
        }
        // The two counts are the number of favorite slugs and the number of progress map entries.
        // For example, 4 favorites and 9 progress entries are formatted into
        // state_favorites_progress as 4 and 9.
        Text(
            stringResource(R.string.state_favorites_progress, model.favoriteSlugs.size, model.progressMap.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Every dialog part is picked by whether the action is Avatar: icon, title, body, hint,
    // labels. Any other action gets the cover variants plus a remove button. For example, Cover
    // shows session.profileMedia.cover and the coverRemoveLabel button.
    mediaAction?.let { action ->
        val avatar = action == ProfileMediaAction.Avatar
        // The hint object supplies the bold label line and the muted hint line shown under the
        // body text.
        val hint = if (avatar) session.profileMedia.avatar else session.profileMedia.cover
        AlertDialog(
            onDismissRequest = { mediaAction = null },
            icon = if (avatar) HomeCatalogLambdas.avatarDialogIcon else HomeCatalogLambdas.coverDialogIcon,
            title = if (avatar) HomeCatalogLambdas.avatarDialogTitle else HomeCatalogLambdas.coverDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(if (avatar) R.string.profile_change_avatar_body else R.string.profile_change_cover_body))
                    Text(hint.label, fontWeight = FontWeight.SemiBold)
                    Text(hint.hint, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { picker.launch("image/*") },
                    enabled = !busy,
                    content = if (avatar) HomeCatalogLambdas.avatarPickImageLabel else HomeCatalogLambdas.coverPickImageLabel,
                )
            },
            dismissButton = {
                Row {
                    // Only the cover dialog offers removal. clearProfileCover receives a callback
                    // that clears mediaAction, so the dialog closes when the model calls back.
                    if (!avatar) {
                        TextButton(
                            onClick = { model.clearProfileCover { mediaAction = null } },
                            enabled = !busy,
                            content = HomeCatalogLambdas.coverRemoveLabel,
                        )
                    }
                    // Cancel has no enabled flag, so the dialog can be closed during an upload.
                    // The upload's own callback later sets mediaAction to null again, which
                    // changes nothing.
                    TextButton(
                        onClick = { mediaAction = null },
                        content = if (avatar) HomeCatalogLambdas.avatarDialogCancelLabel else HomeCatalogLambdas.coverDialogCancelLabel,
                    )
                }
            },
        )
    }

    // The dialog is composed only while infoOpen is true.
    if (infoOpen) {
        // Both fields are remembered inside the if block, so their state is dropped when the
        // dialog closes. They are filled again from the current user each time it opens. Edits
        // reach the model only through Save, which passes both texts to updateProfileInfo and
        // closes the dialog in its callback. Cancel and dismiss discard the edits.
        var nickname by remember { mutableStateOf(user?.nickname.orEmpty()) }
        var bio by remember { mutableStateOf(user?.bio.orEmpty()) }
        AlertDialog(
            onDismissRequest = { infoOpen = false },
            icon = HomeCatalogLambdas.profileInfoDialogIcon,
            title = HomeCatalogLambdas.profileInfoDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        label = HomeCatalogLambdas.nicknameLabel,
                        placeholder = HomeCatalogLambdas.nicknamePlaceholder,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = bio,
                        onValueChange = { bio = it },
                        label = HomeCatalogLambdas.bioLabel,
                        placeholder = HomeCatalogLambdas.bioPlaceholder,
                        minLines = 3,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { model.updateProfileInfo(nickname, bio) { infoOpen = false } },
                    enabled = !busy,
                    content = HomeCatalogLambdas.profileInfoSaveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { infoOpen = false }, content = HomeCatalogLambdas.profileInfoCancelLabel)
            },
        )
    }

    // Shown while the model holds a non-null message. The ProfileClearMediaMessage instance is
    // remembered per model, so one object serves as both the dismiss action and the close button.
    model.profileMediaMessage?.let { message ->
        val clearMessage = remember(model) { ProfileClearMediaMessage(model) }
        AlertDialog(
            onDismissRequest = clearMessage,
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = clearMessage, content = HomeCatalogLambdas.profileMessageCloseLabel)
            },
        )
    }
}

/**
 * Draws the cover banner with an edit badge and menu, then the avatar, nickname, online label and
 * bio. Menu choices go out through onMediaAction and onEditInfo, and the card opens no dialog
 * itself.
 */
@Composable
private fun ProfileUserCard(
    user: ViewerUser,
    onMediaAction: (ProfileMediaAction) -> Unit,
    onEditInfo: () -> Unit,
) {
    // The menu's open state is local to this card and is not shared with ProfileScreen.
    var menuOpen by remember { mutableStateOf(false) }
    SettingsCard {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(ColorTokens.surfaceLiftHigh),
        ) {
            // With a blank cover URL no image is loaded, and the box keeps its surfaceLiftHigh
            // background.
            if (user.coverUrl.isNotBlank()) {
                AsyncImage(
                    model = user.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The badge sits in the top-end corner of the banner. A click opens the menu, and the
            // DropdownMenu is declared inside this Box so it anchors to the badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(36.dp)
                    .tvFocusHighlight(CircleShape, 1.1f)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { menuOpen = true },
            ) {
                HomeCatalogLambdas.profileEditBadge()
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    Text(
                        stringResource(R.string.profile_edit_menu_title),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    // One item for each ProfileMediaAction entry, in declaration order. Avatar
                    // gets the avatar label and every other entry gets the cover label. menuOpen
                    // is cleared before the callback, so the menu is closed by the time the dialog
                    // appears.
                    ProfileMediaAction.entries.forEach { action ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    stringResource(
                                        if (action == ProfileMediaAction.Avatar) R.string.profile_edit_avatar else R.string.profile_edit_cover,
                                    ),
                                )
                            },
                            onClick = {
                                menuOpen = false
                                onMediaAction(action)
                            },
                        )
                    }
                    // The info item follows the same order: it closes the menu, then asks
                    // ProfileScreen to open the info dialog.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.profile_edit_info)) },
                        onClick = {
                            menuOpen = false
                            onEditInfo()
                        },
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A blank avatar becomes a null model, so nothing is loaded and the clipped circle
            // shows only its background color.
            AsyncImage(
                model = user.avatar.ifBlank { null },
                contentDescription = user.nickname,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(CircleShape).background(ColorTokens.surfaceLiftHigh),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user.nickname, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // This label is shown for every signed-in user. It does not depend on any field of
                // user.
                Text(
                    stringResource(R.string.profile_online),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The bio line is left out entirely when the bio is blank, so the card does not get an
        // empty gap.
        if (user.bio.isNotBlank()) {
            Text(user.bio, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Settings page made of cards: intro, account, catalog tabs, playback, notifications, local data
 * and app update. Most cards read model flags directly and call model methods on change.
 */
@Composable
fun SettingsScreen(model: HanakoriViewModel) {
    val context = LocalContext.current
    val session = model.viewerSession
    // Holds a string resource id or null. It is cleared when logout starts and set when the logout
    // error callback runs or when web sign-in cannot be started. The error text is shown at the
    // bottom of the account card.
    var accountError by remember { mutableStateOf<Int?>(null) }
    // Tells "never checked" apart from "checked, no update". settings_update_none appears only
    // after the button has been tapped at least once while this screen is in composition.
    var updateChecked by remember { mutableStateOf(false) }
    // The toggle objects are remembered per model, so each recomposition passes the same instances
    // to their switch rows.
    val favoriteEpisodeToggle = remember(model) { SettingsFavoriteEpisodeToggle(model) }
    val newTitleToggle = remember(model) { SettingsNewTitleToggle(model) }
    // From Android 13 notifications need the user's permission; the switch works whatever the answer.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        SettingsCard {
            Text(stringResource(R.string.settings_hero_kicker), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Text(stringResource(R.string.settings_hero_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.settings_hero_headline), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_hero_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        SettingsCard {
            Text(stringResource(R.string.settings_account_title), style = MaterialTheme.typography.titleMedium)
            if (session.authenticated) {
                Text(stringResource(R.string.settings_account_signed_in_as, session.user?.nickname.orEmpty()))
                // logout gets null as its first argument and an error callback. Only a failure
                // path sets accountError here.
                OutlinedButton(
                    onClick = {
                        accountError = null
                        model.logout(null) { accountError = R.string.auth_logout_error }
                    },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) {
                    Text(stringResource(R.string.settings_logout))
                }
            } else {
                Text(stringResource(R.string.settings_account_guest))
                Text(stringResource(R.string.settings_account_sync_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // startWebSignIn returns whether the sign-in could be started. true clears any
                // earlier error, and false shows auth_open_vk_error.
                Button(
                    onClick = { accountError = if (startWebSignIn(context, model)) null else R.string.auth_open_vk_error },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) {
                    Text(stringResource(R.string.settings_login))
                }
            }
            accountError?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        }

        SettingsCard {
            Text(stringResource(R.string.settings_catalog_tabs_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_catalog_tabs_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each row shows the model flag and passes the new value to the matching setter
            // through a function reference.
            SettingsSwitchRow(stringResource(R.string.settings_show_donghua_tab), model.showDonghuaTab, model::setShowDonghuaTab)
            SettingsSwitchRow(stringResource(R.string.settings_show_anime_tab), model.showAnimeTab, model::setShowAnimeTab)
        }

        SettingsCard {
            Text(stringResource(R.string.settings_playback_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_playback_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            SettingsSwitchRow(
                stringResource(R.string.settings_kodik_proxy_title),
                model.kodikMediaProxyEnabled,
                model::setKodikMediaProxyEnabled,
                stringResource(R.string.settings_kodik_proxy_subtitle),
            )
        }

        // The model flag is updated first, so the switch reflects the choice even if permission is
        // denied.
        SettingsCard {
            SettingsSwitchRow(
                stringResource(R.string.settings_secondary_title),
                model.pushNotificationsEnabled,
                { enabled ->
                    model.updatePushNotificationsEnabled(enabled)
                    // The request runs only when the switch is turned on, on API 33 (TIRAMISU) or
                    // later, and when POST_NOTIFICATIONS is not yet granted. Turning the switch
                    // off, or running on older systems, never prompts.
                    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                stringResource(R.string.settings_secondary_body),
            )
            // These two labels are literal text instead of string resources, and they take the
            // remembered toggle objects as their change handlers.
            SettingsSwitchRow("Новые серии избранного", model.favoriteEpisodeNotificationsEnabled, favoriteEpisodeToggle)
            SettingsSwitchRow("Новые тайтлы в каталоге", model.newTitleNotificationsEnabled, newTitleToggle)
        }

        // The counts are the sizes of the model's favorite set and progress map, matching those
        // shown on the profile screen.
        SettingsCard {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_stat_favorites), style = MaterialTheme.typography.labelMedium)
                    Text(stringResource(R.string.settings_favorites_count, model.favoriteSlugs.size), style = MaterialTheme.typography.titleMedium)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_stat_progress), style = MaterialTheme.typography.labelMedium)
                    Text(stringResource(R.string.settings_progress_count, model.progressMap.size), style = MaterialTheme.typography.titleMedium)
                }
            }
            // Both buttons call the model methods directly through references and ask for no
            // confirmation.
            OutlinedButton(onClick = model::refreshAll, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))) {
                Text(stringResource(R.string.settings_refresh_data))
            }
            OutlinedButton(onClick = model::clearLocalState, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))) {
                Text(stringResource(R.string.settings_clear_local_data))
            }
        }

        SettingsCard {
            Text(stringResource(R.string.settings_update_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_update_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.settings_version_label, model.appVersionName))
            // The mode line comes from rememberIsTelevision and picks the TV or phone text.
            Text(stringResource(if (rememberIsTelevision()) R.string.settings_mode_tv else R.string.settings_mode_phone))
            Text(stringResource(R.string.settings_update_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // updateChecked is set before the check is started, so the "no update" branch becomes
            // possible from this tap on.
            Button(
                onClick = {
                    updateChecked = true
                    model.checkForAppUpdate()
                },
                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
            ) {
                Text(stringResource(R.string.settings_update_check))
            }
            // When the model holds an available update, this button sets showAppUpdatePrompt.
            // Otherwise the "none" text is shown, but only after a check has been requested.
            if (model.availableAppUpdate != null) {
                OutlinedButton(
                    onClick = { model.showAppUpdatePrompt = true },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) {
                    Text(stringResource(R.string.settings_update_open))
                }
            } else if (updateChecked) {
                Text(stringResource(R.string.settings_update_none))
            }
        }
    }
}

/**
 * Common card container: full width, rounded corners, a 1dp border and a padded Column. The
 * content lambda runs in ColumnScope, so callers can use column modifiers and get 10dp spacing
 * between children.
 */
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = ColorTokens.surfaceLift,
        border = BorderStroke(1.dp, ColorTokens.cardBorder),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * Switch row in which the whole row is the toggleable target with Role.Switch. toggleable calls
 * onCheckedChange with the inverse of checked, and tvFocusHighlight marks the focused row. The
 * optional subtitle is drawn smaller and muted under the title.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(RoundedCornerShape(16.dp))
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // onCheckedChange is null, so the Switch only shows the state. Clicks and focus go to the
        // row, which gives one target rather than two.
        Switch(checked = checked, onCheckedChange = null)
    }
}
