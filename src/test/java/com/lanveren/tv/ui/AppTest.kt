package com.lanveren.tv.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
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
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: StubServer
    private var app: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        stub = startStub()
        // the session store is one per process: no session is left from an earlier test
        runBlocking { ServiceLocator.session.clear() }
    }
    @After fun stop() { app?.close(); stub.finish() }

    private fun launch() { app?.close(); app = ActivityScenario.launch(MainActivity::class.java) }
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shows(text); compose.onAllNodesWithText(text).onFirst().performClick() }

    /** Signs aram in on this device as a restored session, then starts the app on the main tabs. */
    private fun signedIn(): String {
        val token = stub.signIn("aram", "aram-2024", ServiceLocator.device.id)
        runBlocking { ServiceLocator.session.save(token) }
        launch(); shows("Channels")
        return token
    }

    @Test fun startShowsLoginWithoutSessionThenTheFiveTabsWithOne() {
        SplashOnce.shown = false
        launch()
        shows("Sign in to watch")
        signedIn()
        shows("Popular")
        click("Channels"); shows("All channels")
        click("Plan"); shows("Plans")
        click("Access"); shows("IPTV access")
        click("Settings"); shows("Interface language")
    }

    @Test fun revokedBlockedAndExpiredSessionsEndOnTheirScreens() {
        signedIn()
        val other = stub.signIn("aram", "aram-2024", "aram-phone")
        stub.call("DELETE", "api/client/devices/${ServiceLocator.device.id}", token = other)
        click("Plan")
        click("Sign in again")
        shows("Sign in to watch")

        signedIn()
        stub.state.account("aram").blocked = true
        click("Access")
        shows("Your account has been blocked")
        stub.state.account("aram").blocked = false

        val token = signedIn()
        stub.state.sessions.remove(token)
        click("Plan")
        shows("Sign in to watch")
    }

    @Test fun logOutFromAccessAsksFirst() {
        signedIn()
        click("Access"); shows("Sign out")
        compose.onAllNodesWithText("Sign out").onFirst().performScrollTo().performClick()
        shows("Sign out on this device?")
        compose.onAllNodesWithText("Sign out").onLast().performClick()
        shows("Sign in to watch")
    }

    @Test fun languageSwitchRecreatesTheActivityInRussian() {
        signedIn()
        click("Settings")
        click("Русский")
        shows("Главная")
    }
}
