// Stand-in for the app's backend (not the real service): serves every path of BunoApi on
// 127.0.0.1 over HTTPS with a certificate made at start, keeps its state in memory (StubState,
// seeded from stubs/api/seed.json) and computes each reply from the request. Sign-in and billing
// are plain stand-ins; billing answers unpaid. start() sets `lanveren.api` and the JVM trust store.
package com.lanveren.tv.stubs

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.ActiveListDto
import com.lanveren.tv.data.remote.ActiveStreamDto
import com.lanveren.tv.data.remote.AutorenewReq
import com.lanveren.tv.data.remote.AppDeviceDto
import com.lanveren.tv.data.remote.BuyDto
import com.lanveren.tv.data.remote.BuyReq
import com.lanveren.tv.data.remote.CardSetupDto
import com.lanveren.tv.data.remote.CardWrapDto
import com.lanveren.tv.data.remote.CastDto
import com.lanveren.tv.data.remote.ChannelDto
import com.lanveren.tv.data.remote.ChannelsDto
import com.lanveren.tv.data.remote.CodeDto
import com.lanveren.tv.data.remote.CurrentDeviceDto
import com.lanveren.tv.data.remote.DeviceDto
import com.lanveren.tv.data.remote.DeviceReq
import com.lanveren.tv.data.remote.DevicesDto
import com.lanveren.tv.data.remote.EpgDto
import com.lanveren.tv.data.remote.ErrorDto
import com.lanveren.tv.data.remote.FamilyProfileDto
import com.lanveren.tv.data.remote.FamilyProfileReq
import com.lanveren.tv.data.remote.FamilyProfilesDto
import com.lanveren.tv.data.remote.FavoritesDto
import com.lanveren.tv.data.remote.GrowthDto
import com.lanveren.tv.data.remote.InvoiceDto
import com.lanveren.tv.data.remote.LimitDeviceDto
import com.lanveren.tv.data.remote.LoginReq
import com.lanveren.tv.data.remote.OkDto
import com.lanveren.tv.data.remote.PasswordDto
import com.lanveren.tv.data.remote.PaymentsDto
import com.lanveren.tv.data.remote.PingDto
import com.lanveren.tv.data.remote.PlayerSettingsDto
import com.lanveren.tv.data.remote.PollDto
import com.lanveren.tv.data.remote.PollReq
import com.lanveren.tv.data.remote.PricingDto
import com.lanveren.tv.data.remote.PricingWrapDto
import com.lanveren.tv.data.remote.ProfileDto
import com.lanveren.tv.data.remote.ProgrammeDto
import com.lanveren.tv.data.remote.PromoCheckReq
import com.lanveren.tv.data.remote.PromoFlagDto
import com.lanveren.tv.data.remote.PromoInfoDto
import com.lanveren.tv.data.remote.ReferralDto
import com.lanveren.tv.data.remote.ReferralWrapDto
import com.lanveren.tv.data.remote.StreamDto
import com.lanveren.tv.data.remote.SubscriptionDto
import com.lanveren.tv.data.remote.TariffDto
import com.lanveren.tv.data.remote.TokenDto
import com.lanveren.tv.data.remote.TrialDto
import com.lanveren.tv.data.remote.TvDto
import com.lanveren.tv.data.remote.TxDto
import com.lanveren.tv.data.remote.TxListDto
import com.lanveren.tv.data.remote.UpgradeDto
import com.lanveren.tv.data.remote.UserDto
import com.lanveren.tv.data.remote.WebLinkDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class StubServer(seed: Seed = json.decodeFromString(StubServer::class.java.getResource("/seed.json")!!.readText())) : Closeable {
    val state = StubState(seed)
    private val seed = state.seed
    private val server = MockWebServer()
    /** The https base URL, ending in "/". */
    lateinit var base: String private set

    fun start(): StubServer {
        System.setProperty("java.awt.headless", "true")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(state) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "https://127.0.0.1:${server.port}/"
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("lanveren.api", base)
        return this
    }

    override fun close() {
        if (System.getProperty("lanveren.api") == base) System.clearProperty("lanveren.api")
        server.shutdown()
    }

    fun shutdown() = close()

    private class Fail(val status: Int, val dto: ErrorDto) : RuntimeException(dto.error)

    private fun fail(status: Int, dto: ErrorDto): Nothing = throw Fail(status, dto)
    private fun fail(status: Int, error: String): Nothing = fail(status, ErrorDto(error))

    /** One request: its path arguments, body and (for the client API) the signed-in session. */
    private inner class Call(val req: RecordedRequest, val args: List<String>) {
        val text = req.body.readUtf8()
        val session by lazy { authorize(req) }
        val acct get() = session.account
        val lang get() = lang(q("lang") ?: req.getHeader("Accept-Language"))
        fun q(name: String) = req.requestUrl!!.queryParameter(name)
        fun long(name: String) = q(name)?.toLongOrNull() ?: fail(400, "bad_request")
        fun map(): Map<String, String> = json.decodeFromString(text)
        inline fun <reified T> body(): T = json.decodeFromString(text)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val segs = req.requestUrl!!.pathSegments
        val apiPath = segs.size > 2 && segs[0] == "api" && segs[1] == "client"
        val path = if (apiPath) segs.drop(2) else segs
        for ((key, h) in if (apiPath) api else files) {
            val (method, pattern) = key.split(" ")
            val ps = pattern.split("/")
            if (method != req.method || ps.size != path.size || ps.indices.any { ps[it] != "{}" && ps[it] != path[it] }) continue
            val call = Call(req, ps.indices.filter { ps[it] == "{}" }.map { path[it] })
            val r = try {
                if (apiPath && pattern !in PUBLIC) call.session
                call.h()
            } catch (f: Fail) {
                return reply(f.status, f.dto)
            } catch (e: IllegalArgumentException) {
                return reply(400, ErrorDto("bad_request", e.message.orEmpty()))
            } catch (e: RuntimeException) {
                return reply(500, ErrorDto("server", e.toString()))
            }
            return r as? MockResponse ?: reply(200, r)
        }
        return if (apiPath) reply(404, ErrorDto("not_found")) else page("Not found", req.path.orEmpty(), 404)
    }

    private fun reply(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(json.encodeToString(serializer(body.javaClass), body))

    private fun lang(v: String?) = v?.take(2)?.takeIf { it in LANGS } ?: "en"

    private fun authorize(req: RecordedRequest): Session {
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token in state.revoked) fail(401, "revoked")
        val s = state.sessions[token] ?: fail(401, "unauthorized")
        if (s.account.blocked) fail(403, "blocked")
        s.account.devices[s.deviceId]?.lastSeen = now()
        return s
    }

    // ---- sign-in --------------------------------------------------------------------------

    private fun signIn(a: Account, dev: DeviceDto): TokenDto {
        if (a.blocked) fail(403, "blocked")
        // A device that still sends its earlier id keeps its slot.
        if (dev.prev.isNotBlank() && a.devices.remove(dev.prev) != null) endSessions(a, dev.prev, revoke = false)
        if (dev.id !in a.devices && a.devices.size >= a.limit) fail(403, ErrorDto("device_limit", limit = a.limit,
            devices = a.devices.values.map { LimitDeviceDto(it.dto.name, it.lastSeen) }))
        endSessions(a, dev.id, revoke = false)
        a.devices[dev.id] = Device(dev)
        return TokenDto(hex(16), a.id).also { state.sessions[it.token] = Session(a, dev.id) }
    }

    /** Ends a device's sessions and streams; a revoked token answers 401 "revoked" from then on. */
    private fun endSessions(a: Account, deviceId: String, revoke: Boolean) {
        state.sessions.entries.removeIf { (token, s) ->
            (s.account == a && s.deviceId == deviceId).also { if (it && revoke) state.revoked += token }
        }
        state.leases.values.removeIf { it.account == a && it.deviceId == deviceId }
    }

    private fun liveCode(c: Call) = c.map()["code"].let { code ->
        state.codes.firstOrNull { it.code == code && it.expires >= now() && it.approvedBy == null }
    } ?: fail(404, "code_not_found")

    // ---- catalogue ------------------------------------------------------------------------

    private fun channel(a: Account, id: Int): SeedChannel {
        val c = state.channels.firstOrNull { it.id == id } ?: fail(404, "not_found")
        if (a.kids && c.category != "kids") fail(403, "kids_only")
        return c
    }

    /** The guide is a fixed rotation of the category's titles in slots of the channel's length. */
    private fun programmes(c: SeedChannel, lang: String, from: Long, to: Long): List<ProgrammeDto> {
        val len = c.slot * 60L
        val titles = seed.shows[c.category]?.let { it[lang] ?: it["en"] } ?: listOf(c.name(lang))
        return (from / len..(to - 1) / len).take(500).map { k ->
            ProgrammeDto(k * len, (k + 1) * len, titles[((k + c.id) % titles.size).toInt()], c.name(lang))
        }
    }

    private fun channelDto(c: SeedChannel, lang: String, t: Long) = ChannelDto(
        c.id, c.num, c.name(lang), c.category, "${base}logo/${c.id}.png", c.hd,
        epg = programmes(c, lang, t, t + c.slot * 60L + 1).take(2), logoBg = c.logoBg,
        catchup = if (c.catchupDays > 0) listOf(t - c.catchupDays * 86400L, t) else null,
    )

    private fun purgeLeases() = state.leases.values.removeIf { now() - it.seen > LEASE_TTL }

    private fun others(a: Account, deviceId: String) =
        state.leases.values.filter { it.account == a && it.live && it.deviceId != deviceId }

    /** Makes [l] its device's one stream. */
    private fun take(l: Lease) {
        state.leases.values.removeIf { it.account == l.account && it.deviceId == l.deviceId && !it.prefetch && it !== l }
        l.prefetch = false
    }

    private fun activeDto(l: Lease, s: Session, lang: String) = l.account.devices[l.deviceId]?.dto.let { d ->
        ActiveStreamDto(l.id, d?.name.orEmpty(), d?.platform.orEmpty(), l.channelId,
            state.channels.firstOrNull { it.id == l.channelId }?.name(lang).orEmpty(), l.since, l.deviceId == s.deviceId)
    }

    // ---- account --------------------------------------------------------------------------

    private fun tariff(a: Account) = state.tariff(a.tariff)!!
    private fun SeedTariff.dto() = TariffDto(id, price, days)

    private fun subscription(a: Account) = a.paidUntil.takeIf { it > 0 }?.let {
        val t = tariff(a)
        SubscriptionDto(t.id, t.price, t.days, it - t.days * 86400L, it, (it - now()).coerceAtLeast(0),
            if (a.active) "active" else "expired")
    }

    private fun devicesDto(s: Session) = DevicesDto(s.account.limit,
        s.account.devices.values.sortedByDescending { it.lastSeen }.map {
            AppDeviceDto(it.dto.id, it.dto.name, it.dto.platform, it.dto.id == s.deviceId, it.lastSeen)
        })

    private fun iptv(a: Account) = a.iptv ?: fail(404, "no_subscriber")

    private fun accessDto(a: Account) = a.iptv?.let {
        AccessDto(it.login, it.password, "${base}iptv/${it.login}/${it.password}/playlist.m3u", it.devices.toList())
    } ?: AccessDto()

    private fun checkPassword(p: String, login: String) = p.also {
        when {
            p.length !in 6..32 -> fail(400, "pw_length")
            !p.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' } -> fail(400, "pw_chars")
            p.none { it.isDigit() } || p.none { it.isLetter() } || p.equals(login, true) -> fail(400, "pw_weak")
        }
    }

    private fun referral(a: Account) = seed.referral.let { r ->
        ReferralDto(true, a.referralCode, "${base}r/${a.referralCode}", "https://t.me/${seed.config.bot}?start=ref_${a.referralCode}",
            r.referrerDays, r.friendDays, a.invited, 0, 0, a.invited * r.referrerDays, a.invitedBy,
            canClaim = a.invitedBy == null && a.paidUntil == 0L)
    }

    private fun familyDto(a: Account) = tariff(a).profiles.let { limit ->
        FamilyProfilesDto(a.profiles.toList(), a.profile, limit, a.profiles.size < limit)
    }

    private fun profile(a: Account, id: Int) = a.profiles.firstOrNull { it.id == id } ?: fail(404, "not_found")

    private fun webLink(a: Account, to: String) = hex(8).let { state.webKeys[it] = a to to; "${base}web/$to?key=$it" }

    // ---- billing: a stand-in that takes no money; every invoice stays pending -------------------

    private fun pricing(t: SeedTariff, code: String?): PricingDto {
        val pct = code?.let { seed.promos[it.uppercase()] ?: fail(404, "promo_not_found") } ?: 0
        val price = BigDecimal(t.price)
        val amount = (price * BigDecimal(100 - pct)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        return PricingDto(amount.toPlainString(), t.price, (price - amount).toPlainString(), 0, code?.let { PromoInfoDto(it.uppercase()) })
    }

    private fun invoice(a: Account, kind: String, cents: Long, t: SeedTariff?) =
        Invoice(1001L + state.invoices.size, a, kind, cents, t).also { state.invoices += it }

    private fun ownInvoice(a: Account, id: Long?) =
        state.invoices.firstOrNull { it.id == id && it.account == a } ?: fail(404, "not_found")

    // ---- routes ---------------------------------------------------------------------------

    private val api: Map<String, Call.() -> Any> = mapOf(
        "POST code" to {
            val dev = body<DeviceReq>().device
            var code: String
            do code = "%06d".format(random.nextInt(1_000_000)) while (state.codes.any { it.code == code })
            val c = Code(code, hex(16), dev, now() + CODE_TTL).also { state.codes += it }
            CodeDto(code, c.poll, CODE_TTL, 3, "${base}tv?code=$code", "${base}tv")
        },
        "POST code/poll" to {
            val c = state.codes.firstOrNull { it.poll == body<PollReq>().poll } ?: fail(404, "not_found")
            val by = c.approvedBy
            when {
                c.expires < now() -> PollDto("expired")
                by != null -> signIn(by, c.device).let { state.codes -= c; PollDto("approved", it.token, it.userId) }
                else -> PollDto(if (c.opened) "opened" else "pending")
            }
        },
        "POST login" to {
            val r = body<LoginReq>()
            signIn(state.accounts.firstOrNull { it.login.equals(r.login, true) && it.password == r.password }
                ?: fail(401, "bad_credentials"), r.device)
        },
        "POST logout" to {
            acct.devices.remove(session.deviceId)
            endSessions(acct, session.deviceId, revoke = false)
            OkDto()
        },
        "POST tv/lookup" to { liveCode(this).let { it.opened = true; TvDto(true, it.device.name) } },
        "POST tv/approve" to { liveCode(this).let { it.approvedBy = acct; TvDto(true, it.device.name) } },
        "GET config" to { seed.config.copy(site = base.removeSuffix("/"), tvUrl = "${base}tv") },
        "GET profile" to {
            val a = acct
            ProfileDto(
                UserDto(a.id, a.firstName, a.lastName, a.login, a.iptv?.login, a.email, telegram = false),
                a.balanceCents, subscription(a), tariff(a).dto(), seed.tariffs.map { it.dto() }, a.active,
                seed.config.bot, webLink(a, "plan"),
                a.devices.getValue(session.deviceId).dto.let { CurrentDeviceDto(it.id, it.name) }, a.card,
                payments = PaymentsDto("stub", card = true, free = false, savedCards = true),
            )
        },
        "GET player-settings" to {
            PlayerSettingsDto(seed.player["global"].orEmpty(), acct.player,
                seed.player[acct.devices.getValue(session.deviceId).dto.platform].orEmpty())
        },
        "GET devices" to { devicesDto(session) },
        "DELETE devices/{}" to {
            acct.devices.remove(args[0]) ?: fail(404, "not_found")
            endSessions(acct, args[0], revoke = true)
            devicesDto(session)
        },
        "GET channels" to {
            val a = acct
            val t = now()
            ChannelsDto(state.channels.filter { !a.kids || it.category == "kids" }.map { channelDto(it, lang, t) },
                a.favorites.toList(), a.recent.toList(), a.active, t, seed.ads.copy(url = "${base}media/ad.wav"))
        },
        "PUT favorites/{}" to { acct.favorites += channel(acct, args[0].toInt()).id; FavoritesDto(acct.favorites.toList()) },
        "DELETE favorites/{}" to { acct.favorites -= args[0].toInt(); FavoritesDto(acct.favorites.toList()) },
        "GET epg/{}" to {
            val from = long("from")
            val to = long("to")
            if (to <= from) fail(400, "bad_request")
            EpgDto(args[0].toInt(), programmes(channel(acct, args[0].toInt()), lang, from, to))
        },
        "GET stream/{}" to {
            val a = acct
            val c = channel(a, args[0].toInt())
            val t = now()
            if (!a.active) fail(402, "inactive")
            val start = q("start")?.toLong()
            val dur = start?.let { q("dur")?.toLong() ?: (t - it) }?.coerceIn(60, 21600)
            if (start != null && (start < t - c.catchupDays * 86400L || start >= t)) fail(404, "archive_unavailable")
            val prefetch = q("prefetch") == "1"
            purgeLeases()
            val others = others(a, session.deviceId)
            val limit = tariff(a).streams
            if (!prefetch && others.size >= limit) fail(409, ErrorDto("stream_limit", limit = limit,
                active = others.map { activeDto(it, session, lang) },
                upgrade = seed.tariffs.filter { it.streams > limit }.map { UpgradeDto(it.id) }))
            val lease = Lease(hex(12), a, session.deviceId, c.id, prefetch = true).also { state.leases[it.id] = it }
            if (!prefetch) {
                take(lease)
                a.recent.remove(c.id); a.recent.add(0, c.id)
                if (a.recent.size > 12) a.recent.removeAt(12)
            }
            val media = "${base}media/${c.file}" + (start?.let { "?start=$it&dur=$dur" } ?: "")
            StreamDto(media, c.id, settings = c.settings, thumb = "${base}thumb/${c.id}", lease = lease.id,
                cast = CastDto(media, media, c.name(lang), "${base}logo/${c.id}.png", c.mime, live = start == null))
        },
        "POST playback/ping" to {
            val b = map()
            purgeLeases()
            val l = state.leases[b["lease"]]?.takeIf { it.account == acct }
            PingDto(when {
                l == null -> "ended"
                l.kicked -> { state.leases -= l.id; "kicked" }
                // a prefetched stream becomes a counted one at its first ping
                !acct.active || l.prefetch && others(acct, l.deviceId).size >= tariff(acct).streams -> { state.leases -= l.id; "ended" }
                else -> {
                    take(l)
                    l.seen = now()
                    b["channel_id"]?.toIntOrNull()?.let { l.channelId = it }
                    "live"
                }
            })
        },
        "POST playback/stop" to { state.leases[map()["lease"]]?.takeIf { it.account == acct }?.let { state.leases -= it.id }; OkDto() },
        "POST playback/{}/kick" to {
            (state.leases[args[0]]?.takeIf { it.account == acct } ?: fail(404, "not_found")).kicked = true
            OkDto()
        },
        "GET playback/active" to {
            purgeLeases()
            ActiveListDto(state.leases.values.filter { it.account == acct && it.live }.map { activeDto(it, session, lang) })
        },
        "GET access" to { accessDto(acct) },
        "POST access/devices/{}/remove" to {
            if (!iptv(acct).devices.removeIf { it.id == args[0] }) fail(404, "not_found")
            accessDto(acct)
        },
        "POST access/devices/reset" to { iptv(acct).devices.clear(); accessDto(acct) },
        "POST access/password" to {
            val i = iptv(acct)
            val b = map()
            i.password = if (b["mode"] == "manual") checkPassword(b["password"].orEmpty(), i.login)
            else generateSequence { (1..10).map { PW[random.nextInt(PW.length)] }.joinToString("") }
                .first { p -> p.any { it.isDigit() } && p.any { it.isLetter() } }
            PasswordDto(i.password)
        },
        "GET growth" to {
            GrowthDto(TrialDto(enabled = false, reason = "trial_disabled"), referral(acct), PromoFlagDto(seed.promos.isNotEmpty()))
        },
        "POST referral/claim" to {
            val a = acct
            val by = state.accounts.firstOrNull { it.referralCode == map()["code"] } ?: fail(404, "ref_not_found")
            when {
                by == a -> fail(400, "ref_self")
                a.invitedBy != null -> fail(409, "ref_already")
                a.paidUntil > 0 -> fail(403, "ref_paid")
            }
            a.invitedBy = by.login
            by.invited++
            ReferralWrapDto(referral(a))
        },
        "GET profiles" to { familyDto(acct) },
        "POST profiles" to {
            val a = acct
            val r = body<FamilyProfileReq>()
            val name = r.name.trim()
            if (a.kids) fail(403, "kids_only")
            if (name.isEmpty() || name.length > 24) fail(400, "bad_name")
            if (a.profiles.size >= tariff(a).profiles) fail(403, "profile_limit")
            a.profiles += FamilyProfileDto(a.profiles.maxOf { it.id } + 1, name, false, r.kids, r.color)
            familyDto(a)
        },
        "POST profiles/{}/select" to { acct.profile = profile(acct, args[0].toInt()).id; familyDto(acct) },
        "DELETE profiles/{}" to {
            val a = acct
            val p = profile(a, args[0].toInt())
            if (a.kids) fail(403, "kids_only")
            if (p.main) fail(403, "profile_main")
            a.profiles -= p
            if (a.profile == p.id) a.profile = 1
            familyDto(a)
        },
        "POST web-link" to { WebLinkDto(webLink(acct, map()["to"] ?: "plan")) },
        "POST link/telegram" to { WebLinkDto("https://t.me/${seed.config.bot}?start=link_${acct.id}_${hex(8)}") },
        "GET transactions" to {
            TxListDto(state.invoices.filter { it.account == acct }.reversed().map {
                TxDto(it.id, it.ts, it.kind, it.cents, "USD", "pending", it.tariff?.id, it.tariff?.days)
            })
        },
        "POST report" to { state.reports += map(); OkDto() },
        "POST diag" to { state.reports += map(); OkDto() },
        "POST trial" to { fail(403, "trial_disabled") },
        "POST promo/check" to {
            val r = body<PromoCheckReq>()
            val t = state.tariff(r.tariffId) ?: fail(404, "not_found")
            PricingWrapDto(pricing(t, r.code), t.days)
        },
        "POST buy" to {
            val r = body<BuyReq>()
            val t = state.tariff(r.tariffId) ?: fail(404, "not_found")
            val cents = BigDecimal(pricing(t, r.promo).amount).movePointRight(2).toLong()
            if (r.method == "balance" && acct.balanceCents < cents) fail(402, "insufficient_funds")
            val inv = invoice(acct, "purchase", cents, t)
            BuyDto("redirect", "${base}pay/${inv.id}", inv.id)
        },
        "GET invoice/{}" to { ownInvoice(acct, args[0].toLongOrNull()); InvoiceDto("pending") },
        "POST card/setup" to { invoice(acct, "card_setup", 100, null).let { CardSetupDto("${base}pay/${it.id}", "${it.id}") } },
        "POST card/setup/check" to { ownInvoice(acct, map()["id"]?.toLongOrNull()); InvoiceDto("pending") },
        "DELETE card" to { acct.card = null; CardWrapDto(null) },
        "PUT card" to {
            CardWrapDto((acct.card ?: fail(404, "no_card")).copy(autorenew = body<AutorenewReq>().autorenew).also { acct.card = it })
        },
    )

    /** Everything outside the client API: media, images, playlists and the pages links open. */
    private val files: Map<String, Call.() -> Any> = mapOf(
        "GET media/{}" to {
            val id = args[0].substringBefore('.')
            if (id == "ad") bytes("audio/wav", wav(880.0, 10)).throttleBody(16_000, 1, TimeUnit.SECONDS) // at its playback rate
            else state.channels.firstOrNull { "${it.id}" == id }?.let {
                val freq = 220 * 2.0.pow((it.id - 1) / 12.0)
                val seconds = q("dur")?.toIntOrNull()?.coerceIn(1, 30) ?: 10
                bytes(it.mime, if (it.audio.isEmpty()) wav(freq, seconds) else mka(freq, seconds, it.audio))
            } ?: page("Not found", id, 404)
        },
        "GET logo/{}" to {
            state.channels.firstOrNull { "${it.id}.png" == args[0] }?.let { bytes("image/png", png(96, 96, it.logoBg, it.num / 60.0)) }
                ?: page("Not found", args[0], 404)
        },
        "GET thumb/{}" to {
            val c = state.channels.firstOrNull { "${it.id}" == args[0] }
            val t = q("t")?.toLongOrNull()
            if (c == null || t == null) page("Not found", args[0], 404)
            else bytes("image/png", png(160, 90, c.logoBg, (t % (c.slot * 60L)) / (c.slot * 60.0)))
        },
        "GET pay/{}" to {
            val inv = state.invoices.firstOrNull { "${it.id}" == args[0] }
            if (inv == null) page("Not found", args[0], 404)
            else page("Invoice ${inv.id}", "%s, %d.%02d USD: pending. This stand-in takes no payments."
                .format(inv.kind, inv.cents / 100, inv.cents % 100))
        },
        "GET web/{}" to {
            val (a, to) = state.webKeys[q("key")] ?: return@to page("Link expired", args[0], 404)
            page("LanveRen TV", "Signed in as ${a.login}: $to")
        },
        "GET iptv/{}/{}/playlist.m3u" to {
            val a = state.accounts.firstOrNull { it.iptv?.login == args[0] && it.iptv.password == args[1] }
            when {
                a == null -> page("Not found", "", 404)
                !a.active -> page("Subscription inactive", a.iptv!!.login, 402)
                else -> MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody(
                    "#EXTM3U\n" + state.channels.joinToString("") { "#EXTINF:-1,${it.name("en")}\n${base}media/${it.file}\n" })
            }
        },
    )

    companion object {
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
        private val LANGS = setOf("hy", "ru", "en")
        private val PUBLIC = setOf("code", "code/poll", "login", "config", "report")
        private const val CODE_TTL = 600
        private const val PASS = "lanveren"
        private const val PW = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val random = SecureRandom()
        fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        // One certificate per class loader, so the trust store written for it stays valid.
        private val cert by lazy {
            HeldCertificate.Builder().commonName("lanveren stub")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
        }
        private val trustStore by lazy {
            File.createTempFile("lanveren-stub", ".p12").apply {
                deleteOnExit()
                val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert.certificate) }
                outputStream().use { ks.store(it, PASS.toCharArray()) }
            }
        }
    }
}
