/*
 * Tests ProfileViewModel and ProfileScreen for the Plan and Access sections against the server
 * from startStub, with accounts signed in by password through ServiceLocator.auth. screen builds
 * an activity whose UriHandler throws, so no payment link can open, then takes the view model from
 * that activity and waits for it to load. The remaining tests create the view model directly, call
 * its actions and wait on state changes or note resources. The server state is edited before
 * sign-in to set up cards, IPTV devices and paid status, and read afterwards to check invoices,
 * revocations and removals.
 */
package com.lanveren.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanveren.tv.R
import com.lanveren.tv.call
import com.lanveren.tv.data.remote.CardDto
import com.lanveren.tv.data.remote.CodeDto
import com.lanveren.tv.data.remote.IptvDeviceDto
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.markPaid
import com.lanveren.tv.signIn
import com.lanveren.tv.finish
import com.lanveren.tv.startStub
import com.lanveren.tv.until
import com.lanveren.tv.stubs.StubServer
import com.lanveren.tv.ui.profile.ProfileScreen
import com.lanveren.tv.ui.profile.ProfileViewModel
import com.lanveren.tv.ui.profile.Section
import com.lanveren.tv.ui.theme.BunoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Plan and Access tabs through ProfileViewModel and ProfileScreen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: StubServer

    @Before fun start() { stub = startStub() }
    @After fun stop() { stub.finish() }

    /**
     * Passwords follow the pattern "<login>-2024", and the suspending sign-in runs inside
     * runBlocking.
     */
    private fun login(who: String) = runBlocking { ServiceLocator.auth.loginWithPassword(who, "$who-2024") }

    /**
     * The view model counts as loaded once family is non-null, and the same instance is returned
     * so calls can be chained.
     */
    private fun loaded(vm: ProfileViewModel) = vm.also { until { it.state.value.family != null } }

    /**
     * Waits until the latest note carries the given string resource.
     */
    private fun note(vm: ProfileViewModel, res: Int) = until { vm.state.value.note?.res == res }

    /** The tab on a device that opens no links (so payment pages show as QR codes). */
    private fun screen(section: Section, onLogout: () -> Unit = {}): ProfileViewModel {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Every attempt to open a link throws, which sends payments and card setup down the QR
        // path.
        val noBrowser = object : UriHandler { override fun openUri(uri: String) = throw IllegalArgumentException(uri) }
        activity.setContent { BunoTheme { CompositionLocalProvider(LocalUriHandler provides noBrowser) { ProfileScreen(onLogout, section) } } }
        // The view model is fetched from the activity's store after setContent, then waited on
        // until it has loaded.
        return loaded(ViewModelProvider(activity)[ProfileViewModel::class.java])
    }

    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun planTabShowsPlanAndBuysWithPromoUnpaid() {
        // The account is marked paid before sign-in, so the Plan tab shows an active plan.
        stub.markPaid("aram")
        login("aram")
        val vm = screen(Section.PLAN)
        compose.onNodeWithText("Active").assertExists()
        compose.onNodeWithText("Plan 3").assertExists()
        compose.onNodeWithText("No payments yet").assertExists()

        compose.onNodeWithText("Plan 2").performClick()
        // The promo field is the text input inside the plan's dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("welcome10")
        compose.onNodeWithText("Apply").performClick()
        // With welcome10 applied, the price reads $4.50 for 30 days, and the invoice below
        // confirms 450 cents.
        shown("\$4.50 / 30 days")
        compose.onNodeWithText("Pay with a new card").performClick()
        // the redirect can't be opened here: its QR and the wait for the invoice show
        until { vm.state.value.qr != null }
        compose.onNodeWithContentDescription(vm.state.value.qr!!.url).assertExists()
        compose.onNodeWithText("Scan the QR code to pay on your phone").assertExists()
        val inv = stub.state.invoices.single()
        assertEquals(450L, inv.cents)
        assertTrue(vm.state.value.qr!!.url.endsWith("pay/${inv.id}"))
        // After seven seconds of main-looper time, the screen shows that it is waiting for
        // confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        compose.onNodeWithText("Waiting for payment confirmation…").assertExists()

        // Reloading lists the unpaid invoice as Pending.
        vm.load()
        shown("Pending")
    }

    @Test fun promoTrialAndCardRules() {
        // The card is placed on the account before sign-in, so the profile loads with it.
        stub.state.account("aram").card = CardDto("visa", "4242", "12/29")
        login("aram")
        val vm = loaded(ProfileViewModel())
        // An unknown promo makes promoCheck return null and posts e_promo_not_found as the note.
        assertNull(runBlocking { vm.promoCheck(2, "NOPE") })
        assertEquals(R.string.e_promo_not_found, vm.state.value.note?.res)
        // The server refuses the trial, and the refusal arrives as a note rather than an
        // exception.
        vm.startTrial()
        note(vm, R.string.e_trial_disabled)

        // The label combines brand and last four digits: "visa" and "4242" become "Visa ••••
        // 4242".
        assertEquals("Visa •••• 4242", vm.state.value.profile!!.card!!.label)
        vm.setAutorenew(true)
        until { vm.state.value.profile!!.card?.autorenew == true }
        vm.unlinkCard()
        until { vm.state.value.profile!!.card == null }
        // When the callback returns false, the view model shows a card QR and a waiting message,
        // and the server records a card_setup invoice.
        vm.cardSetup { false }
        until { vm.state.value.qr?.card == true }
        assertEquals(R.string.a_card_setup_wait, vm.state.value.waiting)
        assertEquals("card_setup", stub.state.invoices.single().kind)
    }

    @Test fun accessTabShowsCredentialsAndDevicesAndLogsOut() {
        // A third IPTV device is added before sign-in; removing it later leaves two.
        stub.state.account("aram").iptv!!.devices += IptvDeviceDto("iptv-3", "Kodi", "m3u")
        login("aram")
        // A second app session on aram-tablet shows in the device list as "Other aram-tablet" and
        // is revoked further down.
        stub.signIn("aram", "aram-2024", "aram-tablet")
        var out = false
        val vm = screen(Section.ACCESS) { out = true }
        compose.onNodeWithText("aram101").assertExists()
        compose.onNodeWithText("kq7Tz2pL").assertExists()
        // The playlist URL is read from state, so the check follows whatever the server returned.
        compose.onNodeWithText(vm.state.value.access!!.playlistUrl).assertExists()
        compose.onNodeWithText("VLC on laptop").assertExists()
        compose.onNodeWithText("Other aram-tablet").assertExists()

        // the server's password rules come back as their messages
        for ((pw, msg) in listOf("ab1" to "Password is too short or too long", "abcd-1234" to "Password contains invalid characters",
            "abcdefgh" to "Password is too weak", "abcd1234" to "Password changed")) {
            vm.changePassword(pw)
            // Each result arrives as a toast. compose is idled on every pass so the message is
            // posted before it is read.
            until { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == msg }
        }
        // The accepted password replaces the one shown.
        shown("abcd1234")

        vm.removeDevice("aram-tablet")
        until { vm.state.value.devices!!.items.none { it.id == "aram-tablet" } }
        // Removing the tablet revokes exactly one session on the server.
        assertEquals(1, stub.state.revoked.size)
        vm.iptvRemove("iptv-3")
        until { vm.state.value.access!!.devices.size == 2 }
        compose.onNodeWithText("Disconnect all").performClick()
        // The dialog's button confirms the action; the first click only opens the dialog.
        compose.onNode(hasText("Disconnect all") and hasAnyAncestor(isDialog())).performClick()
        shown("No devices connected")
        assertTrue(stub.state.account("aram").iptv!!.devices.isEmpty())

        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign out on this device?").assertExists()
        // The first Sign out only asks, and onLogout runs only after the dialog's button is
        // pressed.
        assertFalse(out)
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(out)
    }

    @Test fun tvCodeApprovedAndFamilyProfiles() {
        login("aram")
        val vm = loaded(ProfileViewModel())
        // A TV code is created through the code endpoint with no token, and .second is the
        // response body.
        val tv = StubServer.json.decodeFromString(CodeDto.serializer(), stub.call("POST", "api/client/code",
            """{"device":{"id":"tv-1","name":"Bedroom TV","platform":"android_tv"}}""").second)
        // The code is typed with a space and an extra trailing digit, for example 123456 as "123
        // 4569", and the lookup still finds Bedroom TV.
        vm.tvInput("${tv.code.take(3)} ${tv.code.drop(3)}9")
        vm.tvLookup()
        until { vm.state.value.tv.device == "Bedroom TV" }
        vm.tvApprove()
        until { vm.state.value.tv.done }
        // Polling with the TV's poll value now reports approved.
        assertTrue(stub.call("POST", "api/client/code/poll", """{"poll":"${tv.poll}"}""").second.contains("approved"))
        // Once used, the same code is not found again.
        vm.tvInput(tv.code)
        vm.tvLookup()
        note(vm, R.string.a_tv_not_found)

        // The name is trimmed to "Davit" before it is stored, and the new profile becomes the
        // third.
        vm.addFamilyProfile(" Davit ", false)
        until { vm.state.value.family!!.items.size == 3 }
        val davit = vm.state.value.family!!.items.last()
        assertEquals("Davit" to "#34D399", davit.name to davit.color)
        vm.selectFamilyProfile(davit.id)
        until { vm.state.value.family!!.current == davit.id }
        vm.deleteFamilyProfile(davit.id)
        until { vm.state.value.family!!.items.size == 2 }
        // Deleting the current profile returns current to profile 1.
        assertEquals(1, vm.state.value.family!!.current)
    }

    @Test fun referralClaimedOnceAndFamilyLimit() {
        // One of mariam's devices is removed first, freeing a slot so password sign-in succeeds.
        stub.state.account("mariam").devices.remove("mariam-tv")
        login("mariam")
        val vm = loaded(ProfileViewModel())
        // The code is trimmed and matched regardless of case. " aram " is accepted, and "ARAM" is
        // then refused as already claimed.
        vm.claimReferral(" aram ")
        until { vm.state.value.growth!!.referral.invitedBy == "aram" }
        assertEquals(R.string.ref_claimed, vm.state.value.note?.res)
        vm.claimReferral("ARAM")
        note(vm, R.string.e_ref_already)
        // mariam's family is already full, so adding a profile is refused with e_profile_limit.
        vm.addFamilyProfile("Lilit", false)
        note(vm, R.string.e_profile_limit)
    }
}
