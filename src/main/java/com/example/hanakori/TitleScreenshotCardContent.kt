/*
 * Draws one screenshot thumbnail in a column: Coil loads the image from its URL into a box 140 dp
 * wide at 16:9 (about 78.75 dp tall), cropping it to fill.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hanakori.data.TitleImage
import com.example.hanakori.data.TitleSummary

/** Rendered body of one screenshot thumbnail. */
@Composable
internal fun ColumnScope.TitleScreenshotCardContent(image: TitleImage, title: TitleSummary) {
    // Uses the title's name as the description, so all thumbnails of one title read alike.
    AsyncImage(
        model = image.url,
        contentDescription = title.name,
        modifier = Modifier
            .width(140.dp)
            .aspectRatio(16f / 9f),
        contentScale = ContentScale.Crop,
    )
}
