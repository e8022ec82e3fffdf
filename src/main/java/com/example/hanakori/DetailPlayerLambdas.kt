/*
 * Supplies ready-made composable lambdas for the detail and player screens: back, close and
 * download icons, short and long episode labels, empty and loading list items, a sheet drag
 * handle, and empty placeholders for slots that show nothing. Each property's receiver type
 * (RowScope, BoxScope, LazyItemScope or none) matches the slot it is written for, so it can be
 * passed straight into a component's content parameter. Every text and content description is
 * looked up with stringResource while the lambda composes, so it follows the current resources
 * rather than a value fixed at object creation.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the detail and player screens.
internal object DetailPlayerLambdas {
    /**
     * Each property is built once when the object initializes, so every use shares the same lambda
     * instance.
     */
    internal val playerBackIcon: @Composable () -> Unit = @Composable {
        // The explicit 26.dp size and white tint keep this back arrow the same size and colour
        // over any video frame, whatever the surrounding theme colours.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
    
    /**
     * The RowScope receiver fits the content slot of Material3 buttons, which lay their content
     * out in a Row.
     */
    internal val nextEpisodeShortLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_next_episode_short))
    }
    
    internal val nextEpisodeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_next_episode))
    }
    
    /**
     * Same arrow as playerBackIcon, but drawn at 30.dp instead of 26.dp, so the TV layout gets a
     * larger icon.
     */
    internal val tvPlayerBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(30.dp),
            tint = Color.White
        )
    }
    
    /**
     * Composes nothing, so a top bar given this title leaves the title area empty.
     */
    internal val playerTopBarTitle: @Composable () -> Unit = @Composable {}
    
    /**
     * The BoxScope receiver fits box content, and the empty body means the scrim adds no children
     * of its own.
     */
    internal val playerScrimContent: @Composable BoxScope.() -> Unit = @Composable {}
    
    internal val previousEpisodeShortLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_previous_episode_short))
    }
    
    /**
     * The white tint is fixed rather than taken from the theme.
     */
    internal val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_close),
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    /**
     * Unlike closeIcon, the tint comes from the theme's primary colour, so it changes with the
     * active colour scheme.
     */
    internal val downloadIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = stringResource(R.string.title_download),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    
    /**
     * With no modifier or tint, Icon takes its size from the vector and its colour from the
     * surrounding content colour.
     */
    internal val titleBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
    
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a single lazy list
     * item.
     */
    internal val commentsEmptyItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPane(
            title = stringResource(R.string.title_comments_empty_title),
            message = stringResource(R.string.title_comments_empty_message)
        )
    }
    
    internal val skipIntroLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_skip_intro))
    }
    
    /**
     * The padding is 16.dp on each side and 24.dp above and below.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        LoadingPane(PaddingValues(horizontal = 16.dp, vertical = 24.dp))
    }
    
    /**
     * Reads infoSheetDragHandleContent only when this content composes, after the object has finished
     * initializing; read during initialization instead, that property, declared below, would still
     * be null. The 999.dp radius is more than half the 4.dp height, so the 44 by 4 dp handle gets
     * fully rounded ends.
     */
    internal val infoSheetDragHandle: @Composable () -> Unit = @Composable {
        // The handle uses onSurfaceVariant at 34 percent opacity, so it stays muted against the
        // sheet's surface.
        Surface(
            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp).width(44.dp).height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = infoSheetDragHandleContent
        )
    }
    
    /**
     * Limiting the title to one line with an ellipsis keeps a long translated title from wrapping
     * the top bar.
     */
    internal val commentsTopBarTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.title_comments_compact_title), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    
    /**
     * Shaped the same as commentsEmptyItem but with the playback selection strings.
     */
    internal val episodesEmptyItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPane(
            title = stringResource(R.string.playback_selection_empty_title),
            message = stringResource(R.string.playback_selection_empty_message)
        )
    }
    
    /**
     * The empty RowScope body adds no action buttons to the top bar.
     */
    internal val playerTopBarActions: @Composable RowScope.() -> Unit = @Composable {}
    
    /**
     * Built the same way as titleBackIcon, but each property holds its own lambda instance.
     */
    internal val commentsBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
    
    internal val playbackSelectionBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
    
    /**
     * A Surface given this content draws only its shape and colour, which is how the drag handle
     * gets its look.
     */
    internal val infoSheetDragHandleContent: @Composable () -> Unit = @Composable {}
    
    /**
     * No size modifier, so the size comes from the vector, while the white tint matches the other
     * player icons.
     */
    internal val playerTopBarBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            tint = Color.White
        )
    }
}
