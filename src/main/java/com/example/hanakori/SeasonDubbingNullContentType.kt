/*
 * A content-type function that returns null for every item.
 */
package com.example.hanakori

internal object SeasonDubbingNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
