/*
 * Builds the HanakoriApiClient. One OkHttp client gets a cookie jar, a CSRF interceptor fed from
 * the matching cookie store and basic logging. The client backs the Retrofit proxy, and all four
 * objects are returned together. Each create call makes a new jar, store and client.
 */
package com.example.hanakori.data

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HanakoriApiFactory {
    /**
     * LOWER_CASE_WITH_UNDERSCORES maps a property such as watchedSeconds to watched_seconds in
     * both directions.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    fun create(
        context: Context,
        baseUrl: String,
    ): HanakoriApiClient {
        // The jar and store are built together and both passed on: the store goes to the
        // interceptor and to the returned client.
        val (cookieJar, cookieStore) = buildCookieJarAndStore(context)
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // Connecting gives up after 15 seconds, while reads and writes may each stall up to 90
        // seconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .addInterceptor(CsrfTokenInterceptor(cookieStore))
            .addInterceptor(logging)
            .build()
        val api = Retrofit.Builder()
            .baseUrl(baseUrl.ensureTrailingSlash())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(HanakoriApi::class.java)
        return HanakoriApiClient(
            api = api,
            okHttpClient = client,
            cookieJar = cookieJar,
            cookieStore = cookieStore,
        )
    }
}
