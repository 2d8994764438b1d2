package com.lanveren.tv

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.data.remote.TokenDto
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.stubs.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the stand-in API server and re-runs ServiceLocator.init, so the running app uses it. */
fun startStub(): StubServer = StubServer().start().also { ServiceLocator.init(ApplicationProvider.getApplicationContext()) }

/**
 * Ends a test that ran the app's view models: a DataStore edit holds its store's lock (one store
 * per process) until its caller's dispatcher, the main looper, runs again, and Robolectric drops
 * the looper's queue after each test. So the looper runs once more before the server stops.
 */
fun StubServer.finish() { shadowOf(Looper.getMainLooper()).idle(); close() }

/** Test-only billing: makes [login]'s plan paid for [days] (the stand-in itself never does). */
fun StubServer.markPaid(login: String, days: Int = 30) {
    state.account(login).paidUntil = System.currentTimeMillis() / 1000 + days * 86400L
}

/** Calls the server as another client over plain HTTP; returns the status and body. */
fun StubServer.call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
    val req = Request.Builder().url(base + path)
        .method(method, body?.toRequestBody("application/json".toMediaType()))
    token?.let { req.header("Authorization", "Bearer $it") }
    return OkHttpClient().newCall(req.build()).execute().use { it.code to it.body!!.string() }
}

/** Signs in over plain HTTP as another client (its own device) and returns the token. */
fun StubServer.signIn(login: String, password: String, device: String = "other-$login"): String {
    val (_, body) = call("POST", "api/client/login",
        """{"login":"$login","password":"$password","device":{"id":"$device","name":"Other $device","platform":"android"}}""")
    return StubServer.json.decodeFromString(TokenDto.serializer(), body).token
}

/** Runs the main looper (the view models' scope) until [done] holds. */
fun until(done: () -> Boolean) {
    repeat(300) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }
    assertTrue("timed out", done())
}
