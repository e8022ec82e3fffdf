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
internal object `ComposableSingletons$HomeCatalogScreensKt` {
    internal val `lambda$2115595611`: @Composable () -> Unit = {
        Text(stringResource(R.string.app_name))
    }

    internal val `lambda$_966047256`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.common_refresh))
    }

    /**
     * The grid-item receiver lets the empty-catalog pane be placed directly as an item of a lazy
     * grid.
     */
    internal val `lambda$_822236580`: @Composable LazyGridItemScope.() -> Unit = {
        EmptyPane(
            title = stringResource(R.string.catalog_empty_title),
            message = stringResource(R.string.catalog_empty_message)
        )
    }

    /**
     * This RowScope receiver, like the others in this object, matches the content slot of Material
     * 3 buttons, so these lambdas can be passed as button labels as they are.
     */
    internal val `lambda$_1529536686`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_action))
    }

    internal val `lambda$1893020048`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$2134639275`: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_title))
    }

    internal val `lambda$192019824`: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_hint))
    }

    /**
     * Color.copy replaces the alpha rather than multiplying it, so this text always draws
     * onSurfaceVariant at 78% opacity.
     */
    internal val `lambda$523223326`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.common_search),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f)
        )
    }

    /**
     * This clear icon is tinted to match the dimmed text colour. The second clear icon further
     * down keeps the default content colour.
     */
    internal val `lambda$159337411`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Clear,
            contentDescription = stringResource(R.string.catalog_search_clear),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$560625864`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_filters_reset))
    }

    /**
     * Surface takes a content lambda, and the drag handle below draws only its own shape and
     * colour, so this one is empty.
     */
    internal val `lambda$233911090`: @Composable () -> Unit = {}

    // Drag handle of a bottom sheet.
    internal val `lambda$_214357779`: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .width(44.dp)
                .height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = `lambda$233911090`
        )
    }

    internal val `lambda$172791213`: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_filter_search_hint))
    }

    /**
     * This leading search icon has a null description and is not announced. The clear icon below
     * it is announced.
     */
    internal val `lambda$_1909760146`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = null)
    }

    /**
     * With no tint given, this icon takes the local content colour of wherever it is placed.
     */
    internal val `lambda$_52827096`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Clear, contentDescription = stringResource(R.string.catalog_search_clear))
    }

    internal val `lambda$_870000695`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.catalog_filter_back)
        )
    }

    /**
     * The close icon is announced with the cancel string, not a close string. The same holds for
     * the second close icon below.
     */
    internal val `lambda$_662810130`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_cancel),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$1884825736`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_done))
    }

    internal val `lambda$2098442822`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$1973554721`: @Composable () -> Unit = {
        Text(stringResource(R.string.catalog_search_dialog_title))
    }

    internal val `lambda$_432933338`: @Composable () -> Unit = {
        Text(stringResource(R.string.common_search))
    }

    /**
     * Same empty content, used by the second drag handle below.
     */
    internal val `lambda$_1907934760`: @Composable () -> Unit = {}

    // Drag handle of a bottom sheet.
    internal val `lambda$_1996476803`: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .width(44.dp)
                .height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = `lambda$_1907934760`
        )
    }

    internal val `lambda$101182242`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_cancel),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The heart has a null description, so screen readers skip it. It takes the theme primary
     * colour, and the Box centres it within whatever size the caller gives.
     */
    internal val `lambda$500600710`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    internal val `lambda$550910333`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.nav_catalog))
    }

    internal val `lambda$_1447928021`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_close))
    }

    internal val `lambda$_789300072`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_pick_image))
    }

    internal val `lambda$_425833574`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * The camera, cover and info icons have null descriptions, so only their neighbouring text is
     * read out.
     */
    internal val `lambda$360158750`: @Composable () -> Unit = {
        Icon(Icons.Rounded.PhotoCamera, contentDescription = null)
    }

    internal val `lambda$541891999`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_avatar_title))
    }

    internal val `lambda$_94653065`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_pick_image))
    }

    internal val `lambda$1398038072`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_remove_cover))
    }

    internal val `lambda$2098896669`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$1054805757`: @Composable () -> Unit = {
        Icon(Icons.Rounded.CameraAlt, contentDescription = null)
    }

    internal val `lambda$1236539006`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_cover_title))
    }

    internal val `lambda$599993942`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_save))
    }

    internal val `lambda$963460440`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$1749452764`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Info, contentDescription = null)
    }

    internal val `lambda$1931186013`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_change_info_title))
    }

    /**
     * The label and hint pairs below supply separate texts for each field's label and its
     * placeholder.
     */
    internal val `lambda$1679603054`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_nickname_label))
    }

    internal val `lambda$1561966285`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_nickname_hint))
    }

    internal val `lambda$_876581659`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_bio_label))
    }

    internal val `lambda$2038600324`: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_bio_hint))
    }

    /**
     * The Box fills its parent and centres an 18 dp icon. Its white tint ignores the theme, so the
     * icon shows only over a background dark enough to contrast with it.
     */
    internal val `lambda$409352410`: @Composable () -> Unit = {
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
