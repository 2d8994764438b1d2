package com.lanveren.tv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.R
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.ui.login.LoginScreen
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.theme.BunoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun screenShowsCodeWithQrAndLanguages() {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        runBlocking { ServiceLocator.auth.startDemo() }
        var picked = ""
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BunoTheme { LoginScreen(onDone = {}, onLang = { picked = it }) } }
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText("000 000").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("https://t.me/ExampleTvBot").assertExists()
        compose.onNodeWithText("Հայերեն").assertExists()
        compose.onNodeWithText("English").assertExists()
        compose.onNodeWithText("Русский").performClick()
        assertEquals("ru", picked)
    }

    @Test fun errorCodesMapToMessages() {
        assertEquals(R.string.e_bad_credentials, errorRes("bad_credentials"))
        assertEquals(R.string.e_network, errorRes("network"))
        assertEquals(R.string.e_server, errorRes("device_limit"))
        assertEquals(R.string.e_server, errorRes(null))
    }
}
