/*
 * Drives LoginViewModel through its sign-in paths: a TV code approved from another signed-in
 * device, a password, and demo mode. It also renders LoginScreen to check the code, its QR and the
 * language picker. approve waits until the view model holds a code, then posts that code to the
 * approve endpoint using a token of the named account on its phone. Each path ends by checking
 * ServiceLocator.auth, the sign-in state the rest of the app reads.
 */
package com.lanveren.tv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanveren.tv.R
import com.lanveren.tv.call
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.signIn
import com.lanveren.tv.finish
import com.lanveren.tv.startStub
import com.lanveren.tv.until
import com.lanveren.tv.stubs.StubServer
import com.lanveren.tv.ui.login.LoginScreen
import com.lanveren.tv.ui.login.LoginViewModel
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.theme.BunoTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sign-in through LoginViewModel and LoginScreen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: StubServer

    @Before fun start() { stub = startStub() }
    @After fun stop() { stub.finish() }

    private fun approve(vm: LoginViewModel, login: String) {
        until { vm.state.value.code != null }
        // The password and device id are built from the login as "<login>-2024" and
        // "<login>-phone".
        stub.call("POST", "api/client/tv/approve", """{"code":"${vm.state.value.code!!.code}"}""", stub.signIn(login, "$login-2024", "$login-phone"))
    }

    @Test fun codeApprovedElsewhereAfterDeviceLimitDismissed() {
        val vm = LoginViewModel()
        // mariam has no free device slot: the poll reports the limit with her devices
        approve(vm, "mariam")
        until { vm.state.value.limit != null }
        assertEquals(2, vm.state.value.limit!!.devices.size)
        val first = vm.state.value.code
        // Dismissing the limit clears it. A new code then replaces the first one, and another
        // account can approve that new code to finish sign-in.
        vm.dismissLimit()
        assertNull(vm.state.value.limit)
        approve(vm, "aram")
        assertNotEquals(first, vm.state.value.code)
        until { vm.state.value.done }
        assertTrue(ServiceLocator.auth.isLoggedIn)
    }

    @Test fun passwordSignInRefusesAndShowsErrorsThenDemo() {
        val vm = LoginViewModel()
        // The error is asserted with no wait, so a blank password is refused before anything
        // returns from the server.
        vm.loginPassword("aram", " ")
        assertEquals("bad_credentials", vm.state.value.error)
        vm.loginPassword("aram", "wrong")
        // A wrong password needs a server reply, so the check waits until busy drops before
        // reading the error.
        until { !vm.state.value.busy }
        assertEquals("bad_credentials", vm.state.value.error)
        assertFalse(vm.state.value.done || ServiceLocator.auth.isLoggedIn)
        vm.loginPassword("aram", "aram-2024")
        until { vm.state.value.done }

        val demo = LoginViewModel()
        // Demo sign-in takes no credentials and leaves auth in demo mode.
        demo.demo()
        until { demo.state.value.done }
        assertTrue(ServiceLocator.auth.isDemo)
    }

    @Test fun screenShowsCodeWithQrAndLanguages() {
        val vm = LoginViewModel()
        var picked = ""
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BunoTheme { LoginScreen(onDone = {}, onLang = { picked = it }, vm = vm) } }
        until { vm.state.value.code != null }
        val code = vm.state.value.code!!
        // The code is displayed in groups of three separated by spaces; for example, 123456 shows
        // as "123 456".
        compose.onNodeWithText(code.code.chunked(3).joinToString(" ")).assertExists()
        // The QR image is found by its content description, which equals the qr value in state.
        compose.onNodeWithContentDescription(code.qr).assertExists()
        compose.onNodeWithText("Հայերեն").assertExists()
        compose.onNodeWithText("English").assertExists()
        // onLang receives the language tag, and Russian gives "ru".
        compose.onNodeWithText("Русский").performClick()
        assertEquals("ru", picked)
    }

    @Test fun errorCodesMapToMessages() {
        // errorRes maps known codes to their strings, and both device_limit and null fall back to
        // e_server.
        assertEquals(R.string.e_bad_credentials, errorRes("bad_credentials"))
        assertEquals(R.string.e_network, errorRes("network"))
        assertEquals(R.string.e_server, errorRes("device_limit"))
        assertEquals(R.string.e_server, errorRes(null))
    }
}
