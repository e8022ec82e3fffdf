/*
 * Maps a list position to the key of the image at that position.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleImage

class TitleScreenshotKey(private val key: (TitleImage) -> Any, private val items: List<TitleImage>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
