/*
 * Holds ready-made composable slot contents as values of a single object: titles, icons, button
 * labels, placeholders and two sheet drag handles. Each lambda is created once, so every caller
 * receives the same instance. Screens pass these values into the slot parameters of Material3
 * components instead of writing inline lambdas. No shared state is kept, and every string is
 * looked up with stringResource only when its lambda runs during composition. Receiver types
 * decide where each value fits: RowScope ones go into button content and the LazyGridItemScope one
 * into a lazy grid item.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the home, catalog and profile screens.
internal object HomeCatalogLambdas {
    /**
     * The string is resolved inside the lambda rather than when the object is initialised, so a
     * configuration change such as a new language updates the title on the next composition.
     */
    internal val appNameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.app_name))
    }

    /**
     * The content description is what accessibility services announce for this icon-only refresh
     * action.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.common_refresh))
    }

    /**
     * The LazyGridItemScope receiver means this can only be used as the content of a lazy grid
     * item; EmptyPane receives both strings already resolved to text.
     */
    internal val catalogEmptyItem: @Composable LazyGridItemScope.() -> Unit = {
        EmptyPane(
            title = stringResource(R.string.catalog_empty_title),
            message = stringResource(R.string.catalog_empty_message)
        )
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, so this and
     * the other RowScope labels below can be passed straight in as button content.
     */
    internal val searchDialogSubmitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_action))
    }

    internal val searchDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val searchDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_title))
    }

    internal val searchDialogPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_hint))
    }

    /**
     * The placeholder colour is the theme's onSurfaceVariant at 78% opacity, read from
     * MaterialTheme during composition, so it follows whichever colour scheme is active.
     */
    internal val searchFieldPlaceholder: @Composable () -> Unit = {
        Text(
            stringResource(R.string.common_search),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f)
        )
    }

    /**
     * Uses the same icon and description as clearQueryIcon but sets an explicit onSurfaceVariant
     * tint, whereas clearQueryIcon takes Icon's default tint from LocalContentColor.
     */
    internal val searchFieldClearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Clear,
            contentDescription = stringResource(R.string.catalog_search_clear),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val filterResetLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_filters_reset))
    }

    /**
     * Serves as the content of filterSheetDragHandle's Surface, which requires a content lambda.
     * Because it is empty, the handle draws only its shape and colour: a 44 by 4 dp bar. Its 999
     * dp corner radius is clamped to half the 4 dp height, giving fully rounded 2 dp ends.
     */
    internal val filterSheetDragHandleContent: @Composable () -> Unit = {}

    // Drag handle of a bottom sheet.
    internal val filterSheetDragHandle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .width(44.dp)
                .height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = filterSheetDragHandleContent
        )
    }

    internal val filterOptionSearchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_filter_search_hint))
    }

    /**
     * A null content description marks the search icon as decorative, so accessibility services
     * skip it.
     */
    internal val filterOptionSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = null)
    }

    internal val clearQueryIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Clear, contentDescription = stringResource(R.string.catalog_search_clear))
    }

    /**
     * The back arrow has no visible label, so its spoken description comes from the filter back
     * string.
     */
    internal val filterBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.catalog_filter_back)
        )
    }

    /**
     * The close icon reuses the cancel string as its spoken description and shares the
     * onSurfaceVariant tint used by tvSearchCloseIcon.
     */
    internal val filterSheetCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_cancel),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val tvSearchDoneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_done))
    }

    internal val tvSearchCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * Shares its string resource with searchDialogTitle, so both titles always show identical
     * text.
     */
    internal val tvSearchTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_title))
    }

    internal val tvSearchFieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.common_search))
    }

    /**
     * tvSearchDragHandle below repeats filterSheetDragHandle's padding, 44 by 4 dp size, shape and
     * 34% alpha colour, and this empty lambda fills the same Surface content role. A change to one
     * handle does not reach the other.
     */
    internal val tvSearchDragHandleContent: @Composable () -> Unit = {}

    // Drag handle of a bottom sheet.
    internal val tvSearchDragHandle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .width(44.dp)
                .height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = tvSearchDragHandleContent
        )
    }

    internal val tvSearchCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_cancel),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The Box has no size modifier, so it wraps the 28 dp icon; centring only takes effect when
     * the incoming constraints force the Box to be larger than the icon.
     */
    internal val favoritesHeaderHeart: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The heart is tinted with the theme's primary colour and has no content description,
            // so accessibility services treat it as decorative.
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    internal val favoritesEmptyCatalogLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.nav_catalog))
    }

    internal val profileMessageCloseLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_close))
    }

    internal val avatarPickImageLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_pick_image))
    }

    internal val avatarDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * This camera icon and the cover and profile-info dialog icons all pass a null content
     * description and take their colour from Icon's default LocalContentColor tint.
     */
    internal val avatarDialogIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.PhotoCamera, contentDescription = null)
    }

    internal val avatarDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_avatar_title))
    }

    internal val coverPickImageLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_pick_image))
    }

    internal val coverRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_remove_cover))
    }

    internal val coverDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val coverDialogIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.CameraAlt, contentDescription = null)
    }

    internal val coverDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_cover_title))
    }

    internal val profileInfoSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_save))
    }

    internal val profileInfoCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val profileInfoDialogIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Info, contentDescription = null)
    }

    internal val profileInfoDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_info_title))
    }

    internal val nicknameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_nickname_label))
    }

    internal val nicknamePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_nickname_hint))
    }

    internal val bioLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_bio_label))
    }

    internal val bioPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_bio_hint))
    }

    /**
     * fillMaxSize makes the Box take all the space its caller allows, so the 18 dp pencil is
     * centred in that area. The tint is a fixed white rather than a theme colour, so it stays the
     * same in every colour scheme.
     */
    internal val profileEditBadge: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Rounded.Edit,
                contentDescription = stringResource(R.string.profile_edit),
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        }
    }
}
