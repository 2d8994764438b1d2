/*
 * Checks the remote layer on its own. AuthInterceptor runs against a MockWebServer with scripted
 * error replies, and safeApi and toApi are checked mapping HTTP, IO and other failures to
 * ApiException.
 */
package com.lanveren.tv.data

import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.data.local.SessionStore
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.data.remote.AuthInterceptor
import com.lanveren.tv.data.remote.SessionEvent
import com.lanveren.tv.data.remote.SessionEvents
import com.lanveren.tv.data.remote.safeApi
import com.lanveren.tv.data.remote.toApi
import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @Test fun authInterceptorSignsRequestsAndReportsSessionEnd() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        val store = SessionStore(ServiceLocator.app).apply { save("tok") }
        val server = MockWebServer()
        // Replies are served in order: revoked, blocked, a bare 401, a 403 with error "demo", and
        // finally a 401 for a path outside the client API.
        listOf(401 to """{"error":"revoked"}""", 403 to """{"error":"blocked"}""", 401 to "{}",
            403 to """{"error":"demo"}""", 401 to "{}").forEach { (code, body) ->
            server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        }
        // The lambda supplies the language sent as Accept-Language.
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store) { "ru" }).build()
        val seen = mutableListOf<SessionEvent>()
        val job = launch(start = CoroutineStart.UNDISPATCHED) { SessionEvents.events.collect { seen += it } }
        // The four profile calls take the first four replies; close releases each response body.
        repeat(4) { client.newCall(Request.Builder().url(server.url("/api/client/profile")).build()).execute().close() }
        // outside the client API nothing is reported
        client.newCall(Request.Builder().url(server.url("/media/x")).build()).execute().close()
        // takeRequest returns the first request received, the one that got the revoked reply.
        val first = server.takeRequest()
        assertEquals("Bearer tok", first.getHeader("Authorization"))
        assertEquals("ru", first.getHeader("Accept-Language"))
        repeat(10) { yield() }
        job.cancel(); server.shutdown()
        // The bare 401 maps to EXPIRED; the 403 with "demo" and the 401 on /media report nothing.
        assertEquals(listOf(SessionEvent.REVOKED, SessionEvent.BLOCKED, SessionEvent.EXPIRED), seen)
    }

    @Test fun failuresMapToApiException() = runBlocking {
        // A 409 body carrying the error code, the limit and the active leases, in the shape a
        // stream limit reply takes.
        val http = HttpException(Response.error<Any>(409,
            """{"error":"stream_limit","limit":2,"active":[{"lease":"l1","this":true}]}""".toResponseBody()))
        val e = runCatching { safeApi { throw http } }.exceptionOrNull() as ApiException
        assertEquals(409, e.status); assertEquals("stream_limit", e.code)
        // `this` is back-quoted because it is a Kotlin keyword.
        assertEquals(2, e.details!!.limit); assertTrue(e.details!!.active.single().`this`)
        // A body that is not JSON still maps, with code "server".
        assertEquals("server", HttpException(Response.error<Any>(502, "<html>".toResponseBody())).toApi().code)
        // An IO failure counts as a network error; any other exception gets status −1.
        assertTrue(IOException().toApi().isNetwork)
        assertEquals(-1, IllegalStateException().toApi().status)
        val cancel = CancellationException("x")
        // Cancellation comes back as the same exception, not wrapped, so cancelling a coroutine is
        // not turned into an api error.
        assertSame(cancel, runCatching { safeApi { throw cancel } }.exceptionOrNull())
    }
}
