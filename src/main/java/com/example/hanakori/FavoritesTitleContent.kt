/*
 * Draws a title card for the favorites list with favorite set to false. It uses a remembered click
 * action keyed on the callback and the title, which opens the title by its slug.
 */
package com.example.hanakori

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.TitleSummary

internal class FavoritesTitleContent(
    private val title: TitleSummary,
    private val onOpenTitle: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CatalogGridCard(title = title, favorite = false, onClick = remember(onOpenTitle, title) { FavoritesOpenTitleAction(onOpenTitle, title) })
    }
}
