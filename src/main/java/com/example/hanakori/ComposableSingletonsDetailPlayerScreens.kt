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
internal object `ComposableSingletons$DetailPlayerScreensKt` {
    /**
     * Each property is built once when the object initializes, so every use shares the same lambda
     * instance. The private setter keeps reassignment inside this object.
     */
    internal var `lambda$112319634`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
        private set
    
    /**
     * The RowScope receiver lets this label be passed where row-scoped content is expected.
     */
    internal var `lambda$422087232`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_next_episode_short))
    }
        private set
    
    internal var `lambda$_199754313`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_next_episode))
    }
        private set
    
    internal var `lambda$_400765454`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(30.dp),
            tint = Color.White
        )
    }
        private set
    
    /**
     * Renders nothing.
     */
    internal var `lambda$_1071255495`: @Composable () -> Unit = @Composable {}
        private set
    
    internal var `lambda$_1194794354`: @Composable BoxScope.() -> Unit = @Composable {}
        private set
    
    internal var `lambda$_1441820343`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_previous_episode_short))
    }
        private set
    
    internal var `lambda$_2010004690`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_close),
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
        private set
    
    /**
     * Takes the theme's primary color, unlike the back and close icons, which stay white whatever
     * the theme.
     */
    internal var `lambda$_2033092523`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = stringResource(R.string.title_download),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
        private set
    
    /**
     * No size or tint is given, so Icon's defaults apply.
     */
    internal var `lambda$_285275239`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
        private set
    
    /**
     * The LazyItemScope receiver lets this empty state serve directly as a lazy list item.
     */
    internal var `lambda$_339141390`: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPane(
            title = stringResource(R.string.title_comments_empty_title),
            message = stringResource(R.string.title_comments_empty_message)
        )
    }
        private set
    
    internal var `lambda$_4434866`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.player_skip_intro))
    }
        private set
    
    internal var `lambda$_467463107`: @Composable LazyItemScope.() -> Unit = @Composable {
        LoadingPane(PaddingValues(horizontal = 16.dp, vertical = 24.dp))
    }
        private set
    
    /**
     * Reads lambda$1880995193 only when this content composes, after the object has finished
     * initializing; read during initialization instead, that property, declared below, would still
     * be null. The 999.dp radius is more than half the 4.dp height, so the 44 by 4 dp handle gets
     * fully rounded ends.
     */
    internal var `lambda$_1502043276`: @Composable () -> Unit = @Composable {
        Surface(
            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp).width(44.dp).height(4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
            content = `lambda$1880995193`
        )
    }
        private set
    
    /**
     * Keeps the title to one line and ends it with an ellipsis when it runs out of width.
     */
    internal var `lambda$208112764`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.title_comments_compact_title), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
        private set
    
    internal var `lambda$501810555`: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPane(
            title = stringResource(R.string.playback_selection_empty_title),
            message = stringResource(R.string.playback_selection_empty_message)
        )
    }
        private set
    
    internal var `lambda$1405615406`: @Composable RowScope.() -> Unit = @Composable {}
        private set
    
    internal var `lambda$500278127`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
        private set
    
    internal var `lambda$621911324`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }
        private set
    
    /**
     * Empty content for the handle Surface above, which draws only through its shape and color.
     */
    internal var `lambda$1880995193`: @Composable () -> Unit = @Composable {}
        private set
    
    internal var `lambda$1454096339`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            tint = Color.White
        )
    }
        private set
}
