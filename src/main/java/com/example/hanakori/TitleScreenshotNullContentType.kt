package com.example.hanakori

import com.example.hanakori.data.TitleImage

/**
 * Content type function that returns null for every image, so all images share one content type.
 */
object TitleScreenshotNullContentType : (TitleImage) -> Any? {
    override fun invoke(item: TitleImage): Any? = null
}
