package com.lanveren.tv.data

import com.lanveren.tv.call
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.data.remote.SessionEvent
import com.lanveren.tv.data.remote.SessionEvents
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.markPaid
import com.lanveren.tv.signIn
import com.lanveren.tv.startStub
import com.lanveren.tv.stubs.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer against the stand-in server, over the app's own HTTPS client. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var stub: StubServer
    private val auth get() = ServiceLocator.auth
    private val channels get() = ServiceLocator.channels

    @Before fun start() { stub = startStub() }
    @After fun stop() { stub.close() }

    /**
     * Runs block and casts its failure to ApiException; if block succeeds, casting null throws, so
     * the test fails at that point.
     */
    private suspend fun fails(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull() as ApiException

    @Test fun codeSignInApprovedByAnotherClient() = runBlocking {
        val code = auth.requestCode()
        assertEquals(CodeState.PENDING, auth.pollCode(code))
        val other = stub.signIn("aram", "aram-2024")
        // Looking up an unknown code from the other client answers 404.
        assertEquals(404, stub.call("POST", "api/client/tv/lookup", """{"code":"000000x"}""", other).first)
        stub.call("POST", "api/client/tv/lookup", """{"code":"${code.code}"}""", other)
        // The other client's lookup moves the code from PENDING to OPENED; its approve then signs
        // this device in as that client's account.
        assertEquals(CodeState.OPENED, auth.pollCode(code))
        stub.call("POST", "api/client/tv/approve", """{"code":"${code.code}"}""", other)
        assertEquals(CodeState.APPROVED, auth.pollCode(code))
        // After approval, the profile is the approving account's.
        assertEquals("Aram Petrosyan", ServiceLocator.profile.profile()!!.name)
    }

    @Test fun passwordSignInAndItsErrors() = runBlocking {
        // Each seeded account fails differently: a wrong password, a full device list (limit 2
        // with two devices) and a blocked account.
        assertEquals("bad_credentials", fails { auth.loginWithPassword("aram", "wrong") }.code)
        val limit = fails { auth.loginWithPassword("mariam", "mariam-2024") }
        assertEquals("device_limit", limit.code)
        assertEquals(2, limit.details!!.limit); assertEquals(2, limit.details!!.devices.size)
        assertEquals("blocked", fails { auth.loginWithPassword("karen", "karen-2024") }.code)
        assertFalse(auth.isLoggedIn)
        // The surrounding spaces in " aram " do not stop the sign-in.
        auth.loginWithPassword(" aram ", "aram-2024")
        // Only this device is listed, and it is marked current.
        assertTrue(ServiceLocator.profile.devices()!!.items.single().current)
    }

    @Test fun catalogueRefreshAndFavourite() = runBlocking {
        auth.loginWithPassword("aram", "aram-2024")
        channels.refresh("hy")
        val cat = channels.catalog.first()!!
        assertEquals(12, cat.channels.size); assertFalse(cat.fromCache)
        assertEquals("Հայաստան 1", cat.channels.first().name)
        assertEquals(2, cat.channels.first().nowNext.size)
        channels.setFavorite(5, true)
        // The favourite survives a refresh in another language.
        channels.refresh("en")
        assertEquals(setOf(5), channels.catalog.first()!!.favorites)
        channels.setFavorite(5, false)
        assertEquals(emptySet<Int>(), channels.catalog.first()!!.favorites)
        val now = System.currentTimeMillis() / 1000
        // The window is aligned down to the hour: now = 7300 gives 7200 to 18000, three hours,
        // which holds three programmes.
        assertEquals(3, channels.programmes(1, "en", now - now % 3600, now - now % 3600 + 3 * 3600).size)
    }

    @Test fun streamNeedsAPaidPlanThenLeasePingStopAndLimit() = runBlocking {
        auth.loginWithPassword("aram", "aram-2024")
        assertEquals(402, fails { channels.stream(1) }.status)
        // markPaid sets paidUntil thirty days ahead, after which stream requests pass the plan
        // check.
        stub.markPaid("aram")
        // plan 2 allows two streams: two other devices take them
        listOf("tv-a", "tv-b").forEach { d ->
            assertEquals(200, stub.call("GET", "api/client/stream/3", token = stub.signIn("aram", "aram-2024", d)).first)
        }
        // With both stream slots held by other devices, a third stream is refused with 409, and
        // the details list the holders' leases.
        val limit = fails { channels.stream(1) }
        assertEquals(409, limit.status); assertEquals("stream_limit", limit.code)
        assertEquals(2, limit.details!!.active.size)
        // Kicking one of those leases frees a slot for this device's stream.
        channels.kick(limit.details!!.active.first().lease)
        val s = channels.stream(1)
        assertTrue(s.url.startsWith(stub.base) && s.thumb != null && s.cast != null)
        // A ping on a live lease answers "live"; after stopPlayback, the same lease answers
        // "ended".
        assertEquals("live", channels.ping(s.lease!!, 1))
        channels.stopPlayback(s.lease!!)
        assertEquals("ended", channels.ping(s.lease!!, 1))
        val now = System.currentTimeMillis() / 1000
        // A span starting two hours back and lasting one hour gives an archive stream; channel 4
        // answers 404 for the same span.
        assertTrue(channels.stream(1, now - 7200 to 3600).archive)
        assertEquals(404, fails { channels.stream(4, now - 7200 to 3600) }.status)
    }

    @Test fun removedDeviceIsRevokedAndBlockedAccountEndsTheSession() = runBlocking {
        val seen = mutableListOf<SessionEvent>()
        // UNDISPATCHED starts collecting at once, so no event emitted by the calls below is
        // missed.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { SessionEvents.events.collect { seen += it } }
        auth.loginWithPassword("aram", "aram-2024")
        val other = stub.signIn("aram", "aram-2024")
        // The other client deletes this device, so the next call fails with code "revoked".
        stub.call("DELETE", "api/client/devices/${ServiceLocator.device.id}", token = other)
        assertEquals("revoked", fails { channels.refresh("en") }.code)
        // Signing in again first means the second failure comes from the block and not from the
        // revoked device.
        auth.loginWithPassword("aram", "aram-2024")
        stub.state.account("aram").blocked = true
        assertEquals(403, fails { channels.refresh("en") }.status)
        // The yields let the collector take any events still pending before the job is cancelled.
        repeat(10) { yield() }
        job.cancel()
        assertEquals(listOf(SessionEvent.REVOKED, SessionEvent.BLOCKED), seen)
    }
}
