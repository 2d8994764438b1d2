// Stand-in for the app's backend (not the real service): the in-memory state of StubServer,
// seeded from stubs/api/seed.json.
package com.lanveren.tv.stubs

import com.lanveren.tv.data.remote.AdsDto
import com.lanveren.tv.data.remote.CardDto
import com.lanveren.tv.data.remote.ConfigDto
import com.lanveren.tv.data.remote.DeviceDto
import com.lanveren.tv.data.remote.FamilyProfileDto
import com.lanveren.tv.data.remote.FamilyProfileReq
import com.lanveren.tv.data.remote.IptvDeviceDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
class Seed(
    val config: ConfigDto,
    val tariffs: List<SeedTariff>,
    val promos: Map<String, Int> = emptyMap(),
    val referral: SeedReferral = SeedReferral(),
    val ads: AdsDto = AdsDto(),
    /** Player settings: "global" and one level per device platform. */
    val player: Map<String, Map<String, JsonPrimitive>> = emptyMap(),
    val accounts: List<SeedAccount>,
    val channels: List<SeedChannel>,
    /** Programme titles per category and language. */
    val shows: Map<String, Map<String, List<String>>>,
)

@Serializable
class SeedTariff(val id: Int, val price: String, val days: Int, val streams: Int, val profiles: Int)

@Serializable
class SeedReferral(@SerialName("referrer_days") val referrerDays: Int = 0, @SerialName("friend_days") val friendDays: Int = 0)

@Serializable
class SeedIptv(val login: String, val password: String, val devices: List<IptvDeviceDto> = emptyList())

@Serializable
class SeedAccount(
    val id: Long,
    val login: String,
    val password: String,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String? = null,
    val tariff: Int,
    @SerialName("expired_days_ago") val expiredDaysAgo: Int? = null,
    @SerialName("balance_cents") val balanceCents: Long = 0,
    @SerialName("device_limit") val deviceLimit: Int? = null,
    val blocked: Boolean = false,
    val player: Map<String, JsonPrimitive> = emptyMap(),
    val iptv: SeedIptv? = null,
    val devices: List<DeviceDto> = emptyList(),
    val profiles: List<FamilyProfileReq> = emptyList(),
)

@Serializable
class SeedChannel(
    val id: Int,
    val num: Int,
    val category: String,
    val name: Map<String, String>,
    @SerialName("logo_bg") val logoBg: String,
    @SerialName("catchup_days") val catchupDays: Int = 0,
    /** Programme length in minutes. */
    val slot: Int = 60,
    val hd: Boolean = true,
    val settings: Map<String, JsonPrimitive> = emptyMap(),
    /** Languages of its audio tracks when it has several: then it is served as Matroska, not WAV. */
    val audio: List<String> = emptyList(),
) {
    fun name(lang: String) = name[lang] ?: name.getValue("en")
    val file get() = if (audio.isEmpty()) "$id.wav" else "$id.mka"
    val mime get() = if (audio.isEmpty()) "audio/wav" else "audio/x-matroska"
}

fun now() = System.currentTimeMillis() / 1000

class Device(val dto: DeviceDto, var lastSeen: Long = now())

class Session(val account: Account, val deviceId: String)

class Iptv(val login: String, var password: String, val devices: MutableList<IptvDeviceDto>)

class Account(seed: SeedAccount, val limit: Int) {
    val id = seed.id
    val login = seed.login
    var password = seed.password
    val firstName = seed.firstName
    val lastName = seed.lastName
    val email = seed.email
    var tariff = seed.tariff
    @Volatile var blocked = seed.blocked
    val balanceCents = seed.balanceCents
    val player = seed.player

    /**
     * Epoch seconds the plan runs to; 0 = never paid. The server has no path that moves it
     * forward: only test code sets it (billing here is a stand-in that answers unpaid).
     */
    @Volatile var paidUntil: Long = seed.expiredDaysAgo?.let { now() - it * 86400L } ?: 0
    val active get() = paidUntil > now()

    val devices = LinkedHashMap<String, Device>().apply {
        seed.devices.forEachIndexed { i, d -> put(d.id, Device(d, now() - (i + 1) * 3600L)) }
    }
    val favorites = LinkedHashSet<Int>()
    val recent = ArrayList<Int>()
    val iptv = seed.iptv?.let { Iptv(it.login, it.password, it.devices.toMutableList()) }
    val profiles = ArrayList<FamilyProfileDto>().apply {
        add(FamilyProfileDto(1, seed.firstName ?: seed.login, main = true, color = "#FF4D5E"))
        seed.profiles.forEach { add(FamilyProfileDto(size + 1, it.name, kids = it.kids, color = it.color)) }
    }
    var profile = 1
    val kids get() = profiles.firstOrNull { it.id == profile }?.kids == true
    /** The saved card: card setup here never completes, so only test code sets one. */
    @Volatile var card: CardDto? = null
    var invitedBy: String? = null
    var invited = 0
    val referralCode get() = login.uppercase()
}

/** A device code shown on a TV waiting for approval. */
class Code(val code: String, val poll: String, val device: DeviceDto, val expires: Long) {
    var opened = false
    var approvedBy: Account? = null
}

/** A stream slot; prefetched ones count towards the limit only once pinged. */
class Lease(val id: String, val account: Account, val deviceId: String, var channelId: Int, var prefetch: Boolean) {
    val since = now()
    var seen = now()
    var kicked = false
    val live get() = !kicked && !prefetch && now() - seen <= LEASE_TTL
}

const val LEASE_TTL = 90

/** A payment or card-setup invoice; the billing stand-in leaves every one pending. */
class Invoice(val id: Long, val account: Account, val kind: String, val cents: Long, val tariff: SeedTariff?) {
    val ts = now()
}

class StubState(val seed: Seed) {
    val accounts = seed.accounts.map { Account(it, it.deviceLimit ?: seed.config.deviceLimit) }
    val channels = seed.channels.sortedBy { it.num }
    val sessions = HashMap<String, Session>()
    /** Tokens of removed devices: they answer 401 "revoked". */
    val revoked = HashSet<String>()
    val codes = ArrayList<Code>()
    val leases = LinkedHashMap<String, Lease>()
    val invoices = ArrayList<Invoice>()
    /** Keys of the web links handed out: key to (account, page). */
    val webKeys = HashMap<String, Pair<Account, String>>()
    /** Crash reports and playback diagnostics as received. */
    val reports = ArrayList<Map<String, String>>()

    fun account(login: String) = accounts.first { it.login == login }
    fun tariff(id: Int) = seed.tariffs.firstOrNull { it.id == id }
}
