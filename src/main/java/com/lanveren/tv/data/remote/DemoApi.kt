/*
 * Serves demo data for each BunoApi call, with the state kept in the instance itself. Favourites
 * and the recently played list are plain mutable collections that persist across calls. Stream
 * requests that are not prefetches update the recent list, and the favourite endpoints update the
 * favourites set. A later channels call returns copies of both collections. Programme guides are
 * generated on the fly in 1800-second slots, aligned to the time given by ServerClock.
 */
package com.lanveren.tv.data.remote

import com.lanveren.tv.core.ServerClock
import kotlinx.coroutines.delay

/**
 * In-memory BunoApi with demo data: playback uses public test streams, and
 * calls that would act on a real account throw. Everything is held locally,
 * the backend is never contacted.
 */
class DemoApi : BunoApi {
    private fun now() = ServerClock.now()
    /**
     * Channel 1 starts as a favourite. Kotlin's mutableSetOf keeps insertion order and ignores
     * duplicates, so the returned list has no repeats and is ordered by when each channel was
     * added.
     */
    private val favs = mutableSetOf(1)
    /**
     * Most recent first, with no duplicates, because stream() removes an id before inserting it at
     * the front. The list has no size limit.
     */
    private val recent = mutableListOf<Int>()
    private fun epg(id: Int, from: Long, count: Int): List<ProgrammeDto> {
        // Rounds down to the slot boundary, for example from=4000 gives start=3600.
        val start = from - from % 1800
        val titles = listOf(
            "Morning show", "Documentary", "Feature film", "Live studio",
            "Cartoons", "Evening news", "Concert",
        )
        return (0 until count).map { i ->
            val s = start + i * 1800L
            // The title index is (id + i + slot number) mod 7, so titles rotate across both
            // channels and time. For id=1, i=0, s=3600 the slot is 2, giving (1+0+2)%7=3, which is
            // "Live studio".
            ProgrammeDto(s, s + 1800, titles[(id + i + (s / 1800).toInt()) % titles.size], "Demo programme")
        }
    }

    /** mux + Apple public HLS test streams. */
    private val streams = mapOf(
        1 to "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
        2 to "https://test-streams.mux.dev/tos_ismc/main.m3u8",
        3 to "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8",
        4 to "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
        5 to "https://test-streams.mux.dev/tos_ismc/main.m3u8",
        6 to "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8",
    )
    /**
     * Each entry holds the id, name and category. The list position supplies the channel number
     * (position + 1) in channels().
     */
    private val channels = listOf(
        Triple(1, "Demo · Big Buck Bunny", "kids"),
        Triple(2, "Demo · Tears of Steel", "movies"),
        Triple(3, "Demo · Apple Bipbop", "science"),
        Triple(4, "Demo Sport", "sport"),
        Triple(5, "Demo News", "news"),
        Triple(6, "Demo Music", "music"),
    )

    override suspend fun config() = ConfigDto()
    override suspend fun login(body: LoginReq) = TokenDto("demo")
    /**
     * poll always answers "pending", so device-code login never completes against this
     * implementation.
     */
    override suspend fun code(body: DeviceReq) =
        CodeDto("000000", "0".repeat(32), 600, 3, "https://t.me/ExampleTvBot", "https://tv.example/tv")
    override suspend fun poll(body: PollReq) = PollDto(status = "pending")
    /**
     * The subscription started 3 days (259200 s) before now and ends 27 days after it.
     */
    override suspend fun profile() = ProfileDto(
        user = UserDto(0, null, "Demo"),
        subscription = SubscriptionDto(2, "3", 30, now() - 259200, now() + 86400 * 27, 86400L * 27, "active"),
        tariff = TariffDto(2, "3", 30),
        active = true,
        device = CurrentDeviceDto("demo", "Demo"),
    )
    /**
     * Each channel carries the current and next programme, starting from the slot that contains
     * now.
     */
    override suspend fun channels(lang: String): ChannelsDto {
        delay(200)
        return ChannelsDto(
            items = channels.mapIndexed { i, (id, name, cat) ->
                ChannelDto(id, i + 1, name, cat, "", true, true, epg(id, now(), 2))
            },
            favorites = favs.toList(),
            recent = recent.toList(),
            serverTime = now(),
        )
    }
    override suspend fun epg(id: Int, lang: String, from: Long, to: Long): EpgDto =
        EpgDto(id, epg(id, from, ((to - from) / 1800).toInt().coerceIn(1, 96)))
    override suspend fun stream(id: Int, start: Long?, dur: Long?, prefetch: Int?): StreamDto {
        // A null prefetch moves the id to the front of the recent list. Prefetch requests leave
        // the list unchanged.
        if (prefetch == null) { recent.remove(id); recent.add(0, id) }
        // Unknown ids fall back to stream 1, so getValue cannot fail here.
        return StreamDto(streams[id] ?: streams.getValue(1), id)
    }
    override suspend fun diag(body: Map<String, String>) = OkDto()
    override suspend fun webLink(body: Map<String, String>) = WebLinkDto("https://tv.example/account/plan")
    /**
     * Returns the whole set after the change. Adding an existing id or removing a missing one
     * changes nothing.
     */
    override suspend fun addFavorite(id: Int): FavoritesDto { favs.add(id); return FavoritesDto(favs.toList()) }
    override suspend fun removeFavorite(id: Int): FavoritesDto { favs.remove(id); return FavoritesDto(favs.toList()) }
    override suspend fun devices() = DevicesDto(3, listOf(AppDeviceDto("demo", "Demo device", "android_tv", true, now())))
    /**
     * The id is ignored, so the single demo device is always returned.
     */
    override suspend fun removeDevice(id: String) = devices()
    override suspend fun logout() = OkDto()
    override suspend fun playerSettings() = PlayerSettingsDto()

    // Calls that would act on a real account fail with 403 in demo mode.
    private fun demoOnly(): Nothing = throw ApiException(403, "demo")
    override suspend fun buy(body: BuyReq): BuyDto = demoOnly()
    override suspend fun invoice(id: Long): InvoiceDto = demoOnly()
    override suspend fun cardSetup(): CardSetupDto = demoOnly()
    override suspend fun cardSetupCheck(body: Map<String, String>): InvoiceDto = demoOnly()
    override suspend fun cardUpdate(body: AutorenewReq): CardWrapDto = demoOnly()
    override suspend fun cardDelete(): CardWrapDto = demoOnly()
    override suspend fun access() = AccessDto()
    override suspend fun changePassword(body: Map<String, String>): PasswordDto = demoOnly()
    override suspend fun iptvRemove(id: String) = AccessDto()
    override suspend fun iptvReset() = AccessDto()
    override suspend fun transactions() = TxListDto()
    override suspend fun linkTelegram(): WebLinkDto = demoOnly()
    override suspend fun tvLookup(body: Map<String, String>): TvDto = demoOnly()
    override suspend fun tvApprove(body: Map<String, String>): TvDto = demoOnly()
    /**
     * Playback lease calls succeed with default DTOs instead of throwing.
     */
    override suspend fun playbackPing(body: Map<String, String>) = PingDto()
    override suspend fun playbackStop(body: Map<String, String>) = OkDto()
    override suspend fun playbackActive() = ActiveListDto()
    override suspend fun playbackKick(lease: String) = OkDto()
    override suspend fun growth() = GrowthDto()
    override suspend fun trial(): TrialResultDto = demoOnly()
    override suspend fun promoCheck(body: PromoCheckReq): PricingWrapDto = demoOnly()
    override suspend fun referralClaim(body: Map<String, String>): ReferralWrapDto = demoOnly()
    override suspend fun familyProfiles() = FamilyProfilesDto()
    override suspend fun familyProfileCreate(body: FamilyProfileReq): FamilyProfilesDto = demoOnly()
    override suspend fun familyProfileDelete(id: Int): FamilyProfilesDto = demoOnly()
    override suspend fun familyProfileSelect(id: Int): FamilyProfilesDto = demoOnly()
    /**
     * Reports are accepted and discarded.
     */
    override suspend fun report(body: Map<String, String>) = OkDto()
}
