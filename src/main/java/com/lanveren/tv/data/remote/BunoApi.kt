/*
 * Declares the client's HTTP API for Retrofit as suspend functions, so each call must run inside a
 * coroutine and either returns a decoded DTO or throws. All paths are relative to "api/client"
 * under the base URL set where the Retrofit instance is built. Retrofit fills {placeholders} from
 * @Path arguments, appends @Query arguments to the URL and serializes @Body arguments as the
 * request body.
 */
package com.lanveren.tv.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BunoApi {
    @POST("api/client/code")
    suspend fun code(@Body body: DeviceReq): CodeDto

    @POST("api/client/code/poll")
    suspend fun poll(@Body body: PollReq): PollDto

    @POST("api/client/login")
    suspend fun login(@Body body: LoginReq): TokenDto

    @POST("api/client/link/telegram")
    suspend fun linkTelegram(): WebLinkDto

    /**
     * Map bodies serialize as flat JSON objects with string values only; the keys the server
     * expects are chosen by each caller, not enforced here.
     */
    @POST("api/client/web-link")
    suspend fun webLink(@Body body: Map<String, String>): WebLinkDto

    @GET("api/client/access")
    suspend fun access(): AccessDto

    @GET("api/client/profile")
    suspend fun profile(): ProfileDto

    @GET("api/client/player-settings")
    suspend fun playerSettings(): PlayerSettingsDto

    @GET("api/client/playback/active")
    suspend fun playbackActive(): ActiveListDto

    @POST("api/client/playback/{lease}/kick")
    suspend fun playbackKick(@Path("lease") lease: String): OkDto

    @GET("api/client/config")
    suspend fun config(): ConfigDto

    @POST("api/client/promo/check")
    suspend fun promoCheck(@Body body: PromoCheckReq): PricingWrapDto

    @POST("api/client/trial")
    suspend fun trial(): TrialResultDto

    @POST("api/client/buy")
    suspend fun buy(@Body body: BuyReq): BuyDto

    @POST("api/client/card/setup")
    suspend fun cardSetup(): CardSetupDto

    @POST("api/client/card/setup/check")
    suspend fun cardSetupCheck(@Body body: Map<String, String>): InvoiceDto

    @DELETE("api/client/card")
    suspend fun cardDelete(): CardWrapDto

    @PUT("api/client/card")
    suspend fun cardUpdate(@Body body: AutorenewReq): CardWrapDto

    /**
     * Invoice ids are Long here, matching BuyDto.invoiceId, so a value from a purchase can be
     * passed straight in.
     */
    @GET("api/client/invoice/{id}")
    suspend fun invoice(@Path("id") id: Long): InvoiceDto

    @GET("api/client/channels")
    suspend fun channels(@Query("lang") lang: String): ChannelsDto

    @POST("api/client/report")
    suspend fun report(@Body body: Map<String, String>): OkDto

    /**
     * The from and to bounds are sent as plain numbers; their unit is fixed by the server and
     * callers, not by this declaration.
     */
    @GET("api/client/epg/{id}")
    suspend fun epg(
        @Path("id") id: Int,
        @Query("lang") lang: String,
        @Query("from") from: Long,
        @Query("to") to: Long,
    ): EpgDto

    @GET("api/client/stream/{id}")
    suspend fun stream(
        @Path("id") id: Int,
        @Query("start") start: Long? = null,
        @Query("dur") dur: Long? = null,
        @Query("prefetch") prefetch: Int? = null,
    ): StreamDto

    @POST("api/client/diag")
    suspend fun diag(@Body body: Map<String, String>): OkDto

    @GET("api/client/transactions")
    suspend fun transactions(): TxListDto

    @GET("api/client/devices")
    suspend fun devices(): DevicesDto

    /**
     * Returns the updated device list, so callers can refresh from the response without a second
     * devices() call.
     */
    @DELETE("api/client/devices/{id}")
    suspend fun removeDevice(@Path("id") id: String): DevicesDto

    @GET("api/client/growth")
    suspend fun growth(): GrowthDto

    @POST("api/client/referral/claim")
    suspend fun referralClaim(@Body body: Map<String, String>): ReferralWrapDto

    @POST("api/client/access/devices/reset")
    suspend fun iptvReset(): AccessDto

    @POST("api/client/access/devices/{id}/remove")
    suspend fun iptvRemove(@Path("id") id: String): AccessDto

    /**
     * Adding and removing a favorite use the same path with PUT and DELETE, and both return the
     * resulting favorites state.
     */
    @PUT("api/client/favorites/{id}")
    suspend fun addFavorite(@Path("id") id: Int): FavoritesDto

    @DELETE("api/client/favorites/{id}")
    suspend fun removeFavorite(@Path("id") id: Int): FavoritesDto

    @POST("api/client/playback/ping")
    suspend fun playbackPing(@Body body: Map<String, String>): PingDto

    @POST("api/client/playback/stop")
    suspend fun playbackStop(@Body body: Map<String, String>): OkDto

    @POST("api/client/logout")
    suspend fun logout(): OkDto

    @POST("api/client/access/password")
    suspend fun changePassword(@Body body: Map<String, String>): PasswordDto

    @GET("api/client/profiles")
    suspend fun familyProfiles(): FamilyProfilesDto

    @POST("api/client/profiles")
    suspend fun familyProfileCreate(@Body body: FamilyProfileReq): FamilyProfilesDto

    @POST("api/client/profiles/{id}/select")
    suspend fun familyProfileSelect(@Path("id") id: Int): FamilyProfilesDto

    @DELETE("api/client/profiles/{id}")
    suspend fun familyProfileDelete(@Path("id") id: Int): FamilyProfilesDto

    @POST("api/client/tv/lookup")
    suspend fun tvLookup(@Body body: Map<String, String>): TvDto

    @POST("api/client/tv/approve")
    suspend fun tvApprove(@Body body: Map<String, String>): TvDto
}
