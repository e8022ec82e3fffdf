/*
 * Renders the screenshot at a position as a clickable card. It looks the image up by position,
 * matches its URL against the title's screenshots to get a gallery position for the click
 * callback, and passes drawing on to the thumbnail composable.
 */
package com.example.hanakori

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.TitleImage
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.ui.theme.ColorTokens

class TitleScreenshotItem(private val items: List<TitleImage>, private val title: TitleSummary, private val onOpenGallery: (TitleSummary, Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val image = items[index]
        // -1 when the image is not among the title's screenshots
        val galleryIndex = title.screenshotImages.indexOfFirst { it.url == image.url }
        // Keyed on all three inputs so the click lambda is kept across recompositions until one
        // changes; a -1 index is passed through unchanged.
        val onClick = remember(onOpenGallery, title, galleryIndex) { { onOpenGallery(title, galleryIndex) } }
        Card(
            onClick = onClick,
            colors = CardDefaults.cardColors(
                containerColor = ColorTokens.surfaceLift,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            border = BorderStroke(1.dp, ColorTokens.cardBorder),
        ) {
            TitleScreenshotCardContent(image = image, title = title)
        }
    }
}
