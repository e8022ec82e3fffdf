package com.example.hanakori

/**
 * Returns null for any input. One shared stateless instance serves every caller.
 */
internal object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
