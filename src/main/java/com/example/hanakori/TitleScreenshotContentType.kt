/*
 * Maps a list position to the content type of the image at that position.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleImage

class TitleScreenshotContentType(private val contentType: (TitleImage) -> Any?, private val items: List<TitleImage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
