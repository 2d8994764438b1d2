/*
 * Launches MainActivity under Robolectric against the server from startStub and drives it through
 * the Compose test rule. It covers the login gate without a session, the five main tabs, sessions
 * ended by the server, sign-out from Access and switching language. Each test begins with a
 * cleared session. signedIn stores a token issued for this device's id before launch, so the app
 * starts as if restoring a session. The helpers wait up to ten seconds for a text to appear and
 * then click its first match.
 */
package com.lanveren.tv.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.R
import com.lanveren.tv.call
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.finish
import com.lanveren.tv.signIn
import com.lanveren.tv.startStub
import com.lanveren.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as Android starts it: MainActivity's gate, the tabs, session end and language. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * The rule creates no activity of its own; ActivityScenario launches it, and the rule finds
     * whatever MainActivity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: StubServer
    private var app: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        stub = startStub()
        // the session store is one per process: no session is left from an earlier test
        runBlocking { ServiceLocator.session.clear() }
    }
    @After fun stop() { app?.close(); stub.finish() }

    /**
     * Any running scenario is closed first, so a relaunch within one test starts a new activity.
     */
    private fun launch() { app?.close(); app = ActivityScenario.launch(MainActivity::class.java) }
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shows(text); compose.onAllNodesWithText(text).onFirst().performClick() }
    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Application>().getString(id)
    private fun shows(id: Int) = shows(text(id))
    private fun click(id: Int) = click(text(id))

    /**
     * Signs aram in on this device as a restored session, lets [before] change the server, then
     * starts the app: the main tabs' first requests meet the change.
     */
    private fun signedIn(before: (token: String) -> Unit = {}) {
        // The token is issued for this app's device id, so the server ties the session to this
        // device.
        val token = stub.signIn("aram", "aram-2024", ServiceLocator.device.id)
        runBlocking { ServiceLocator.session.save(token) }
        before(token)
        launch()
    }

    @Test fun startShowsLoginWithoutSessionThenTheFiveTabsWithOne() {
        // SplashOnce.shown lives for the whole process, so it is reset before this first launch to
        // keep the result independent of earlier tests.
        SplashOnce.shown = false
        launch()
        shows(R.string.login_title)
        signedIn()
        shows(R.string.popular)
        click(R.string.nav_channels); shows(R.string.cat_all)
        click(R.string.nav_plan); shows(R.string.tariffs)
        click(R.string.nav_access); shows(R.string.a_access_title)
        click(R.string.nav_settings); shows(R.string.set_lang_sub)
    }

    @Test fun revokedBlockedAndExpiredSessionsEndOnTheirScreens() {
        signedIn {
            val other = stub.signIn("aram", "aram-2024", "aram-phone")
            // A second device of the same account deletes this device, so the app's first requests
            // find the session revoked and offer relogin.
            stub.call("DELETE", "api/client/devices/${ServiceLocator.device.id}", token = other)
        }
        click(R.string.relogin)
        shows(R.string.login_title)

        // Blocking the account before launch leads to the blocked error, and the flag is restored
        // so the next sign-in works.
        signedIn { stub.state.account("aram").blocked = true }
        shows(R.string.e_blocked)
        stub.state.account("aram").blocked = false

        // Removing the token from the server's sessions makes it unknown, which sends the app back
        // to login.
        signedIn { token -> stub.state.sessions.remove(token) }
        shows(R.string.login_title)
    }

    @Test fun logOutFromAccessAsksFirst() {
        signedIn()
        click(R.string.nav_access); shows(R.string.logout)
        // The Logout entry is scrolled into view before the click; after the prompt, the last
        // match is the confirming button.
        compose.onAllNodesWithText(text(R.string.logout)).onFirst().performScrollTo().performClick()
        shows(R.string.logout_q)
        compose.onAllNodesWithText(text(R.string.logout)).onLast().performClick()
        shows(R.string.login_title)
    }

    @Test fun languageSwitchRecreatesTheActivityInRussian() {
        signedIn()
        click(R.string.nav_settings)
        // Choosing the language recreates the activity, so the next text is awaited in the new
        // locale.
        click("Русский")
        shows("Главная")
    }
}
