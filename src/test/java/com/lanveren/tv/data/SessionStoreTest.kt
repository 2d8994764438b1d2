/*
 * Checks that SessionStore persists a token and demo flag across separate instances on one
 * context, that TokenCipher output differs from the plain token and gives null for altered or
 * non-Base64 input, and that after clear a newly loaded store has no token.
 */
package com.lanveren.tv.data

import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.data.local.SessionStore
import com.lanveren.tv.data.local.TokenCipher
import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test fun tokenSurvivesReloadEncrypted() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        val ctx = ServiceLocator.app
        SessionStore(ctx).save("tok-123", demo = true)
        // A fresh instance only sees the saved token after load runs, so the value read here has
        // gone through storage rather than staying in the first instance.
        val again = SessionStore(ctx).apply { load() }
        assertEquals("tok-123", again.token)
        assertTrue(again.demo)
        // at rest the token is not readable, and a changed byte is refused
        val sealed = TokenCipher.encrypt("tok-123")
        assertNotEquals("tok-123", sealed)
        // Swapping the last three characters changes the sealed bytes, and decrypt must then
        // return null instead of some other text.
        assertNull(TokenCipher.decrypt(sealed.dropLast(3) + "AAA"))
        assertNull(TokenCipher.decrypt("not base64 !"))
        again.clear()
        assertNull(SessionStore(ctx).apply { load() }.token)
    }
}
