/*
 * Keeps the channel catalogue, favourites and programme guide in a local store filled from the
 * remote API, and publishes them as one catalogue stream. refresh writes channels and favourites
 * through the DAO and keeps server-only state (the recent list, the active flag and ads) in an
 * in-memory state flow. catalog recombines the stored data and that state whenever either changes.
 * stream, setFavorite and programmes also write back, and wipe clears both the store and the
 * in-memory state.
 */
package com.lanveren.tv.data.repository

import com.lanveren.tv.core.Playback
import com.lanveren.tv.data.local.ChannelDao
import com.lanveren.tv.data.local.ChannelEntity
import com.lanveren.tv.data.local.FavoriteEntity
import com.lanveren.tv.data.local.ProgrammeEntity
import com.lanveren.tv.data.remote.ChannelDto
import com.lanveren.tv.data.remote.ProgrammeDto
import com.lanveren.tv.data.remote.safeApi
import com.lanveren.tv.domain.model.Ads
import com.lanveren.tv.domain.model.Catalog
import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.domain.model.Stream
import com.lanveren.tv.domain.repository.ChannelRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ChannelRepositoryImpl(
    private val apis: ApiProvider,
    private val dao: ChannelDao,
) : ChannelRepository {

    // Volatile catalogue state: lives only for this process.
    private data class Live(
        val recent: List<Int> = emptyList(),
        val active: Boolean = false,
        val cache: Boolean = true,
        val ads: Ads? = null,
    )

    /**
     * Starts with cache = true, so catalog reports fromCache until the first completed refresh
     * sets it to false.
     */
    private val live = MutableStateFlow(Live())
    /**
     * Unknown keys in the stored now/next JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * combine emits once each of the three sources has produced a value, then again on every
     * change to any of them.
     */
    override val catalog: Flow<Catalog> = combine(
        dao.observe(),
        dao.observeFavorites(),
        live,
    ) { entities, favs, l ->
        Catalog(
            channels = entities.map { it.toDomain() },
            favorites = favs.map { it.channelId }.toSet(),
            recent = l.recent,
            active = l.active,
            fromCache = l.cache,
            ads = l.ads,
        )
    }

    /**
     * The DAO and the in-memory state are only written after the API call returns.
     */
    override suspend fun refresh(lang: String) {
        val cat = safeApi { apis.api.channels(lang) }
        // The server's list order becomes the stored position, so the third item gets position 2.
        dao.replaceAll(
            channels = cat.items.mapIndexed { i, c -> c.toEntity(i) },
            favorites = cat.favorites.map { FavoriteEntity(it) },
        )
        // Catalogue state from the server → in memory only.
        live.value = Live(
            recent = cat.recent,
            active = cat.active,
            cache = false,
            // Video for the current language, else the default one; only https is accepted.
            ads = cat.ads?.let { a -> (a.videos[lang] ?: a.url)
                .takeIf { it.startsWith("https://") }?.let { url ->
                Ads(interval = a.interval.coerceAtLeast(60), skip = a.skip, home = a.home, url = url) } },
        )
    }

    /**
     * The archive pair is sent as two separate parameters, and prefetch is sent as 1 or left out.
     */
    override suspend fun stream(channelId: Int, archive: Pair<Long, Long>?, prefetch: Boolean): Stream {
        val s = safeApi {
            apis.api.stream(channelId, archive?.first, archive?.second, if (prefetch) 1 else null)
        }
        // Only a real play moves the channel to the front, drops its earlier entry and keeps at
        // most 12 entries: recent [5, 3, 7] playing 3 gives [3, 5, 7].
        if (!prefetch) live.value = live.value.let {
            it.copy(recent = listOf(channelId) + it.recent.filterNot { c -> c == channelId }.take(11))
        }
        // Settings whose Playback.plain result is null are dropped, so the map holds only non-null
        // values.
        return Stream(
            url = s.url,
            drm = s.drm,
            licenseUrl = s.licenseUrl,
            headers = s.headers,
            // A blank fallback counts as none.
            fallback = s.fallback?.takeIf { it.isNotBlank() },
            settings = s.settings.mapValues { Playback.plain(it.value) }.filterValues { it != null }.mapValues { it.value!! },
            archive = archive != null,
            // Only an https thumbnail is accepted
            thumb = s.thumb?.takeIf { it.startsWith("https://") },
            lease = s.lease,
            // Only an https cast URL is accepted
            cast = s.cast?.takeIf { it.url.startsWith("https://") },
        )
    }

    /**
     * The channel id is sent as a string, and the response's state field is returned.
     */
    override suspend fun ping(lease: String, channelId: Int): String =
        safeApi { apis.api.playbackPing(mapOf("lease" to lease, "channel_id" to "$channelId")) }.state

    override suspend fun stopPlayback(lease: String) {
        safeApi { apis.api.playbackStop(mapOf("lease" to lease)) }
    }

    override suspend fun kick(lease: String) { safeApi { apis.api.playbackKick(lease) } }

    override suspend fun report(data: Map<String, String>) {
        safeApi { apis.api.diag(data) }
    }

    /**
     * The stored favourites are replaced by the full list the server returns, rather than toggled
     * locally.
     */
    override suspend fun setFavorite(channelId: Int, on: Boolean) {
        val r = safeApi {
            if (on) apis.api.addFavorite(channelId) else apis.api.removeFavorite(channelId)
        }
        dao.replaceFavorites(r.favorites.map { FavoriteEntity(it) })
    }

    override suspend fun programmes(channelId: Int, lang: String, from: Long, to: Long): List<Programme> =
        try {
            val r = safeApi { apis.api.epg(channelId, lang, from, to) }
            // The cutoff passed to the DAO is 86400 below from, so from = 200000 gives 113600.
            dao.replaceProgrammes(channelId, before = from - 86400, items = r.items.map {
                ProgrammeEntity(channelId, it.start, it.stop, it.title, it.desc)
            })
            r.items.map { it.toDomain() }
        } catch (e: Exception) {
            // On failure fall back to the stored programmes; if none are stored, the failure is rethrown
            dao.programmes(channelId, from, to).takeIf { it.isNotEmpty() }
                ?.map { Programme(it.start, it.stop, it.title, it.desc) } ?: throw e
        }

    /**
     * Resetting live restores cache = true and clears the recent list and ads.
     */
    override suspend fun wipe() { dao.wipeChannels(); dao.wipeProgrammes(); dao.clearFavorites(); live.value = Live() }

    private fun ChannelDto.toEntity(position: Int): ChannelEntity {
        return ChannelEntity(
            id = id, num = num, name = name, category = category, logo = logo,
            hd = hd, demo = demo, nowNextJson = json.encodeToString(ListSerializer(ProgrammeDto.serializer()), epg),
            position = position, logoBg = logoBg,
            catchupFrom = catchup?.getOrNull(0), catchupTo = catchup?.getOrNull(1),
        )
    }

    private fun ProgrammeDto.toDomain() = Programme(start, stop, title, desc)

    private fun ChannelEntity.toDomain(): Channel {
        // Unreadable stored JSON gives an empty nowNext instead of failing the whole catalogue.
        val epg = runCatching { json.decodeFromString(ListSerializer(ProgrammeDto.serializer()), nowNextJson) }
            .getOrDefault(emptyList())
        return Channel(
            id = id, num = num, name = name, category = Category.of(category),
            logo = logo, hd = hd, demo = demo,
            nowNext = epg.map { it.toDomain() },
            logoBg = logoBg,
            catchup = catchupFrom?.let { f -> catchupTo?.let { t -> f to t } },
        )
    }
}
