/*
 * Drives AuthRepositoryImpl against a reflection proxy of BunoApi. The proxy answers code with a
 * fixed reply and poll from a queue, and the test then switches to demo mode.
 */
package com.lanveren.tv.data

import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.CodeDto
import com.lanveren.tv.data.remote.DemoApi
import com.lanveren.tv.data.remote.PollDto
import com.lanveren.tv.data.repository.ApiProvider
import com.lanveren.tv.data.repository.AuthRepositoryImpl
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.CodeState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    @Test fun codePollingStatesAndDemo() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        val polls = ArrayDeque(listOf(PollDto("pending"), PollDto("opened"), PollDto("denied"), PollDto("odd"),
            PollDto("expired"), PollDto("opened", token = "t-1")))
        // Any other BunoApi method throws with its name, which fails the test.
        val api = Proxy.newProxyInstance(BunoApi::class.java.classLoader, arrayOf(BunoApi::class.java)) { _, m, _ ->
            when (m.name) {
                "code" -> CodeDto("123456", "p1", expiresIn = 60, interval = 30, qr = "https://t.me/bot?start=p1")
                "poll" -> polls.removeFirst()
                else -> error(m.name)
            }
        } as BunoApi
        val store = ServiceLocator.session
        // DemoApi is handed to ApiProvider next to the proxy; it is the api that answers after
        // startDemo.
        val auth = AuthRepositoryImpl(ApiProvider(api, DemoApi(), store), store, ServiceLocator.device, ServiceLocator.channels)
        val code = auth.requestCode()
        // The reply's interval of 30 yields a 10 000 ms poll interval, so the repository does not
        // use the server's interval as given.
        assertEquals(10_000L, code.intervalMs)
        // Each poll consumes one queued reply: "odd" maps to PENDING, and "opened" with a token
        // maps to APPROVED, which signs the session in.
        assertEquals(
            listOf(CodeState.PENDING, CodeState.OPENED, CodeState.DENIED, CodeState.PENDING, CodeState.EXPIRED, CodeState.APPROVED),
            List(6) { auth.pollCode(code) },
        )
        assertTrue(auth.isLoggedIn); assertFalse(auth.isDemo)
        // past the deadline nothing is asked
        assertEquals(CodeState.EXPIRED, auth.pollCode(code.copy(expiresAtMs = 0)))

        // remote = false clears the session locally, without a logout call that the proxy would
        // reject.
        auth.logout(remote = false)
        assertFalse(auth.isLoggedIn)
        auth.startDemo()
        assertTrue(auth.isLoggedIn && auth.isDemo)
        // in demo mode the in-app api answers
        assertEquals("000000", auth.requestCode().code)
    }
}
