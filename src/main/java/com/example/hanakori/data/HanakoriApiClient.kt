package com.example.hanakori.data

import android.content.Context
import okhttp3.OkHttpClient

/**
 * The API with its HTTP client; the cookie store also keeps the CSRF token.
 */
class HanakoriApiClient(
    val api: HanakoriApi,
    val okHttpClient: OkHttpClient,
    val cookieJar: HanakoriCookieJar,
    val cookieStore: HanakoriCookieStore,
)

/**
 * The cookie jar and the store that feeds it, kept in the app's private "hanakori_cookies"
 * preferences.
 */
fun buildCookieJarAndStore(context: Context): Pair<HanakoriCookieJar, HanakoriCookieStore> {
    val store = HanakoriCookieStore(context.getSharedPreferences("hanakori_cookies", Context.MODE_PRIVATE))
    return HanakoriCookieJar(store) to store
}
