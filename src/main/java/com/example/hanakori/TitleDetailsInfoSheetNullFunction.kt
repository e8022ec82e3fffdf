/*
 * Ignores its argument and returns null for every item passed in.
 */
package com.example.hanakori

internal object TitleDetailsInfoSheetNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
