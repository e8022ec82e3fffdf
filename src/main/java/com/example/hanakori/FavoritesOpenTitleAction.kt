/*
 * Click action that passes the title's slug to the open-title callback when it is invoked.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class FavoritesOpenTitleAction(
    private val onOpenTitle: (String) -> Unit,
    private val title: TitleSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenTitle(title.slug)
    }
}
