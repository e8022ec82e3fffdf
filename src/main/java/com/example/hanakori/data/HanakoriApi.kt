/*
 * Declares the mobile HTTP endpoints as Retrofit suspend functions. HanakoriApiFactory turns this
 * interface into a live proxy whose Gson converter maps camelCase properties to snake_case JSON.
 * No path starts with a slash, so each one resolves beneath the base URL's own path. Most calls
 * target videos/api/mobile, but episode sources come from videos/watch. All calls go through the
 * one OkHttp client and cookie jar built with the proxy.
 */
package com.example.hanakori.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface HanakoriApi {
    /**
     * Sends the claim request as a JSON body and returns the viewer session, while getSession
     * below reads the current session with no body.
     */
    @POST("videos/api/mobile/session/claim")
    suspend fun claimSession(
        @Body request: AuthClaimRequest,
    ): ViewerSessionResponse

    @GET("videos/api/mobile/session")
    suspend fun getSession(): ViewerSessionResponse

    @GET("videos/api/mobile/app-update")
    suspend fun getAppUpdate(): AppUpdateInfo

    /**
     * Retrofit leaves out any query parameter whose argument is null, so calling getCatalog() with
     * all defaults sends none of q, sort, kind or light. The filters map is added with encoded =
     * true, so its keys and values go into the URL as given and must already be percent-encoded,
     * for example a space must arrive as %20.
     */
    @GET("videos/api/mobile/catalog")
    suspend fun getCatalog(
        @Query("q") query: String? = null,
        @Query("sort") sort: String? = null,
        @Query("kind") kind: String? = null,
        @Query("light") light: Boolean? = null,
        @QueryMap(encoded = true) filters: Map<String, String> = emptyMap(),
    ): CatalogResponse

    /**
     * The dub parameter is sent only when dubbingSlug is non-null; getTitlePage below handles it
     * the same way.
     */
    @GET("videos/api/mobile/titles/{slug}")
    suspend fun getTitle(
        @Path("slug") slug: String,
        @Query("dub") dubbingSlug: String? = null,
    ): TitleDetailResponse

    @GET("videos/api/mobile/titles/{slug}/page")
    suspend fun getTitlePage(
        @Path("slug") slug: String,
        @Query("dub") dubbingSlug: String? = null,
    ): TitlePageResponse

    @GET("videos/api/mobile/titles/{slug}/sources")
    suspend fun getTitleSources(
        @Path("slug") slug: String,
    ): TitleSourcesResponse

    /**
     * Both path segments are filled in, so slug x and season 2 give
     * titles/x/sources/kodik/seasons/2/dubbings.
     */
    @GET("videos/api/mobile/titles/{slug}/sources/kodik/seasons/{seasonNumber}/dubbings")
    suspend fun getKodikSeasonDubbings(
        @Path("slug") slug: String,
        @Path("seasonNumber") seasonNumber: Int,
    ): KodikSeasonDubbingsResponse

    /**
     * sourceId is a path segment that Retrofit URL-encodes, while season and dub are appended only
     * when non-null.
     */
    @GET("videos/api/mobile/titles/{slug}/sources/{sourceId}/episodes")
    suspend fun getTitleSourceEpisodes(
        @Path("slug") slug: String,
        @Path("sourceId") sourceId: String,
        @Query("season") seasonNumber: Int? = null,
        @Query("dub") dubbingName: String? = null,
    ): TitleSourceEpisodesResponse

    /**
     * A null force, device or kodik_proxy leaves that parameter out, and a Boolean force is
     * written as true or false.
     */
    @GET("videos/api/mobile/episodes/{episodeId}")
    suspend fun getEpisode(
        @Path("episodeId") episodeId: Int,
        @Query("force") force: Boolean? = null,
        @Query("device") device: String? = null,
        @Query("kodik_proxy") kodikProxy: Int? = null,
    ): EpisodeDetailResponse

    /**
     * This path sits under videos/watch instead of videos/api/mobile, yet it still resolves
     * against the same base URL and client.
     */
    @GET("videos/watch/{episodeId}/sources")
    suspend fun getEpisodeSources(
        @Path("episodeId") episodeId: Int,
        @Query("force") force: Boolean? = null,
        @Query("device") device: String? = null,
    ): EpisodeSourcesResponse

    @GET("videos/api/mobile/favorites")
    suspend fun getFavorites(): FavoritesResponse

    @POST("videos/api/mobile/titles/{titleId}/favorite")
    suspend fun toggleFavoriteTitle(
        @Path("titleId") titleId: Int,
    ): FavoriteActionResponse

    @POST("videos/api/mobile/titles/{titleId}/comments")
    suspend fun createTitleComment(
        @Path("titleId") titleId: Int,
        @Body request: TitleCommentCreateRequest,
    ): CreateTitleCommentResponse

    @POST("videos/api/mobile/episodes/{episodeId}/progress")
    suspend fun saveEpisodeProgress(
        @Path("episodeId") episodeId: Int,
        @Body request: SaveEpisodeProgressRequest,
    ): ActionResponse

    @POST("videos/api/mobile/episodes/{episodeId}/screenshots")
    suspend fun saveEpisodeScreenshot(
        @Path("episodeId") episodeId: Int,
        @Body request: EpisodeScreenshotSaveRequest,
    ): EpisodeScreenshotResponse

    @POST("videos/api/mobile/profile")
    suspend fun updateProfileText(
        @Body fields: @JvmSuppressWildcards Map<String, String>,
    ): ProfileTextUpdateResponse

    @Multipart
    @POST("videos/api/mobile/profile/avatar")
    suspend fun uploadProfileAvatar(
        @Part image: MultipartBody.Part,
    ): ProfileMediaUpdateResponse

    @Multipart
    @POST("videos/api/mobile/profile/cover")
    suspend fun uploadProfileCover(
        @Part image: MultipartBody.Part,
    ): ProfileMediaUpdateResponse

    /**
     * Posts to the same cover endpoint as uploadProfileCover, and only the multipart part built by
     * the caller differs.
     */
    @Multipart
    @POST("videos/api/mobile/profile/cover")
    suspend fun clearProfileCover(
        @Part clear: MultipartBody.Part,
    ): ProfileMediaUpdateResponse

    @POST("videos/api/mobile/tv-auth/start")
    suspend fun startTvAuth(
        @Body request: TvAuthStartRequest,
    ): TvAuthStartResponse

    /**
     * Poll requests follow a start request in the TV sign-in exchange.
     */
    @POST("videos/api/mobile/tv-auth/poll")
    suspend fun pollTvAuth(
        @Body request: TvAuthPollRequest,
    ): TvAuthPollResponse

    @POST("videos/api/mobile/logout")
    suspend fun logout(): ActionResponse

    @POST("videos/api/mobile/online/ping")
    suspend fun pingOnline(
        @Body request: OnlinePingRequest,
    ): OnlinePingResponse

    @POST("videos/api/mobile/crash-reports")
    suspend fun submitCrashReport(
        @Body request: MobileCrashReportRequest,
    ): MobileCrashReportResponse
}
