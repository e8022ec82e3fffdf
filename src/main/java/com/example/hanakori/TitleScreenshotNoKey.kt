package com.example.hanakori

import com.example.hanakori.data.TitleImage

/**
 * Key function that returns null for every image, so no image gets its own key.
 */
object TitleScreenshotNoKey : (TitleImage) -> Any? {
    override fun invoke(item: TitleImage): Any? = null
}
