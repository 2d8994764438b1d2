package com.lanveren.tv.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanveren.tv.R
import com.lanveren.tv.core.Lang
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.data.remote.PricingDto
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Tariff
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.status.fmtDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Profile, devices, tariff and issuing the site link. */
class ProfileViewModel : ViewModel() {

    internal val repo = ServiceLocator.profile

    internal val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state

    init { load() }

    fun load() = viewModelScope.launch {
        // A previous error is cleared before each reload.
        _state.update { it.copy(error = null, loading = true) }
        try {
            val p = repo.profile()
            // If devices can't be fetched, devices becomes null and the profile still shows.
            val d = runCatching { repo.devices() }.getOrNull()
            _state.update { it.copy(profile = p, devices = d, loading = false) }
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.code, loading = false) }
        }
        // The extra sections load even when the profile request failed.
        loadExtra()
    }

    /** Loads the non-core parts: access, history, growth (trial, referral), family.
     *  One failure does not break the screen (access error goes to [ProfileState.accessError]). */
    internal fun loadExtra() = viewModelScope.launch {
        // Only the access failure is recorded, in accessError. Failures in the sections below are
        // swallowed, and those fields keep their previous values.
        try { val a = repo.call { it.fetchAccess() }; _state.update { it.copy(access = a, accessError = null) } }
        catch (e: ApiException) { _state.update { it.copy(accessError = e.code) } }

        try { val t = repo.call { it.fetchTransactions() }; _state.update { it.copy(txs = t.items) } }
        catch (_: Throwable) { }

        try { val g = repo.call { it.fetchGrowth() }; _state.update { it.copy(growth = g) } }
        catch (_: Throwable) { }

        try { val f = repo.call { it.fetchFamilyProfiles() }; _state.update { it.copy(family = f) } }
        catch (_: Throwable) { }
    }

    /** A note for the screen to show. */
    internal fun note(res: Int, arg: String? = null) {
        _state.update { it.copy(note = Note(res, arg)) }
    }
    fun noteShown() { _state.update { it.copy(note = null) } }

    /**
     * errorRes maps the API error code to a string resource shown as a note.
     */
    internal fun fail(e: ApiException) { note(errorRes(e.code)) }

    /** Purchase. promo is the promo code; null means no promo code. */
    fun buy(t: Tariff, method: String, open: (String) -> Boolean, promo: String? = null) = viewModelScope.launch {
        // The busy flag stops a second purchase from starting while one is in flight. The finally
        // block always clears it, even when the call throws.
        if (_state.value.busy) return@launch
        _state.update { it.copy(busy = true) }
        try { val b = repo.call { buyTariff(it, t, method, promo) }
            when (b.status) {
                "redirect" -> {
                    val url = b.url
                    if (url != null) {
                        val opened = open(url)
                        // If the URL can't be opened on this device, a QR is shown instead. The
                        // flag is false for purchases and true for card setup.
                        if (!opened) _state.update { it.copy(qr = PayQr(url, false)) }
                        // waitInvoice starts its own job and returns at once. Busy is cleared as
                        // soon as the redirect is handled, not when the payment settles.
                        b.invoiceId?.let { waitInvoice(it) }
                    } else note(R.string.e_server)
                }
                "done", "already_activated" -> { note(R.string.a_buy_done, b.subscription?.let { fmtDate(it.expiresAt) }.orEmpty()); load() }
                "card_declined" -> note(R.string.a_buy_declined)
                "in_progress" -> note(R.string.a_e_in_progress)
                else -> note(R.string.e_server)
            }
        } catch (e: ApiException) { fail(e) }
        finally { _state.update { it.copy(busy = false) } }
    }

    /** Waits for the payment after going to pay: polls the invoice for ~10 min (200×3 s). */
    private var waitJob: Job? = null
    private fun waitInvoice(id: Long) {
        // Purchase and card setup share one waitJob, so starting either wait cancels any poll
        // already running.
        waitJob?.cancel()
        _state.update { it.copy(waiting = R.string.a_buy_pending) }
        waitJob = viewModelScope.launch {
            // 200 polls × 3 s = 600 s, about 10 minutes. A failed call or any status not listed
            // below keeps the poll going.
            repeat(200) {
                delay(3_000)
                try { val inv = repo.call { waitInvoiceCall(it, id) }
                    when (inv.status) {
                        "provisioned" -> { _state.update { it.copy(waiting = null, qr = null) }
                            note(R.string.a_buy_done, inv.subscription?.let { fmtDate(it.expiresAt) }.orEmpty())
                            load(); return@launch }
                        "expired", "cancelled", "declined", "mismatch" -> { _state.update { it.copy(waiting = null, qr = null) }
                            note(R.string.a_buy_declined); return@launch }
                    }
                } catch (_: Throwable) { /* any failure: keep waiting */ }
            }
            // When the polls run out, only the pending hint is cleared. The payment QR stays on
            // screen.
            _state.update { it.copy(waiting = null) }
        }
    }

    /** Card linking (1 ₽ + 3-DS → auto-renew). */
    fun cardSetup(open: (String) -> Boolean) = viewModelScope.launch {
        if (_state.value.busy) return@launch
        _state.update { it.copy(busy = true) }
        try { val s = repo.call { requestCardSetup(it) }
            if (!open(s.url)) _state.update { it.copy(qr = PayQr(s.url, true)) }
            waitJob?.cancel()
            _state.update { it.copy(waiting = R.string.a_card_setup_wait) }
            // Poll the card-setup invoice until it is done or expired.
            waitJob = viewModelScope.launch { pollCardSetup(s) }
        }
        catch (e: ApiException) { fail(e) }
        finally { _state.update { it.copy(busy = false) } }
    }
    fun cancelWait() { waitJob?.cancel(); _state.update { it.copy(waiting = null, qr = null) } }

    /** Trial period. */
    fun startTrial() = viewModelScope.launch {
        if (_state.value.busy) return@launch
        _state.update { it.copy(busy = true) }
        try { repo.call { startTrialCall(it) }; note(R.string.trial_done); load() }
        catch (e: ApiException) { fail(e) }
        finally { _state.update { it.copy(busy = false) } }
    }

    /** Checks a promo code for one tariff → recalculated pricing, or null. */
    suspend fun promoCheck(tariffId: Int, code: String?): PricingDto? =
        try { repo.call { it.checkPromo(tariffId, code) }.pricing }
        catch (e: ApiException) { if (code != null) fail(e); null }   // no code: silent

    fun removeDevice(id: String) = viewModelScope.launch {
        runCatching { repo.removeDevice(id) }.onSuccess { d -> _state.update { it.copy(devices = d) } }
    }

    /** Opens a site page by the semantic «to»; with no link, the profile's renewUrl. */
    fun openSite(open: (String) -> Unit, to: String = "plan") = viewModelScope.launch {
        // This falls back from the web link to the profile's renewUrl. If neither is available,
        // nothing is opened.
        val url = runCatching { repo.webLink(to) }.getOrNull() ?: _state.value.profile?.renewUrl ?: return@launch
        open(url)
    }

    /* ── Non-core via `call()` ────────────────────────────── */

    fun claimReferral(code: String) = viewModelScope.launch {
        try { val r = repo.call { it.claimReferral(code) }; _state.update { it.copy(growth = it.growth?.copy(referral = r.referral)) }
            note(R.string.ref_claimed) }
        catch (e: ApiException) { fail(e) }
    }

    /** Adds a family profile. kids: a kids' profile. */
    fun addFamilyProfile(name: String, kids: Boolean) = viewModelScope.launch {
        val palette = listOf("#FF4D5E", "#F59E0B", "#34D399", "#60A5FA", "#A78BFA", "#F472B6")
        try {
            // The colour cycles through the palette by current profile count. For example, with 6
            // profiles the next one gets index 6 % 6 = 0.
            val cur = _state.value.family?.items?.size ?: 0
            val f = repo.call {
                createFamilyProfile(it, name, kids, palette, cur)
            }
            _state.update { it.copy(family = f) }
        } catch (e: ApiException) { fail(e) }
    }

    fun deleteFamilyProfile(id: Int) = viewModelScope.launch {
        try {
            val f = repo.call { it.deleteFamilyProfile(id) }
            _state.update { it.copy(family = f) }
            // Catalog refresh failures are ignored by refreshCatalog, so they never reach fail().
            refreshCatalog()
        } catch (e: ApiException) { fail(e) }
    }

    fun selectFamilyProfile(id: Int) = viewModelScope.launch {
        try {
            val f = repo.call { selectFamilyProfileCall(it, id) }
            _state.update { it.copy(family = f) }
            refreshCatalog()
            note(R.string.prof_switched)
        } catch (e: ApiException) { fail(e) }
    }

    /** Re-downloads the channel catalog for the new active profile. */
    private suspend fun refreshCatalog() {
        runCatching {
            ServiceLocator.channels.refresh(Lang.get(ServiceLocator.app))
        }
    }

    /** Links Telegram: bot link → open on a phone/other client
     *  → poll the profile for up to 5 min. */
    fun linkTelegram(open: (String) -> Boolean) = viewModelScope.launch {
        try {
            val url = repo.call { it.fetchTelegramLink() }.url
            val opened = open(url)
            if (!opened) _state.update { it.copy(qr = PayQr(url, false)) }
            note(R.string.a_link_tg_wait)
            // 100 polls × 3 s = 300 s, about 5 minutes. If the link never shows up, the loop ends
            // silently and any QR stays visible.
            repeat(100) {
                delay(3_000)
                try {
                    val p = repo.profile()
                    // A null profile or a false flag both count as not linked yet.
                    if (p?.telegram == true) {
                        _state.update { it.copy(profile = p, qr = null) }
                        note(R.string.a_link_tg_done)
                        return@launch
                    }
                } catch (_: Throwable) { /* retry */ }
            }
        } catch (e: ApiException) { fail(e) }
    }

    /** Linking a TV by its 6-digit code: digit input → lookup → approve. */
    fun tvInput(code: String) {
        _state.update { s ->
            val v = code.filter(Char::isDigit).take(6)
            s.copy(tv = TvCode(code = v))
        }
    }
    fun tvReset() { _state.update { it.copy(tv = TvCode()) } }
    fun tvLookup() = viewModelScope.launch {
        val code = _state.value.tv.code
        // Lookup only runs on a complete 6-digit code.
        if (code.length != 6) return@launch
        _state.update { it.copy(tv = it.tv.copy(busy = true)) }
        try {
            val lk = repo.call { tvLookupCall(it, code) }
            _state.update { it.copy(tv = it.tv.copy(device = lk.deviceName, busy = false)) }
        } catch (e: ApiException) {
            _state.update { it.copy(tv = it.tv.copy(busy = false)) }
            fail(e)
        }
    }
    fun tvApprove() = viewModelScope.launch {
        try {
            val code = _state.value.tv.code
            _state.update { it.copy(tv = it.tv.copy(busy = true)) }
            repo.call { tvApproveCall(it, code) }
            _state.update { it.copy(tv = it.tv.copy(done = true, busy = false)) }
            // The approved state stays on screen for 1.5 s before the profile reloads.
            delay(1500)
            load()
        } catch (e: ApiException) {
            // On failure the whole TvCode is reset, so the code must be entered again.
            _state.update { it.copy(tv = TvCode()) }
            fail(e)
        }
    }

    fun setAutorenew(on: Boolean) = viewModelScope.launch {
        try { repo.call { setAutorenewCall(it, on) }; load() }
        catch (e: ApiException) { fail(e) }
    }

    fun unlinkCard() = viewModelScope.launch {
        try { repo.call { unlinkCardCall(it) }; load() }
        catch (e: ApiException) { fail(e) }
    }

    /** Changes the password (manual: own password or null); result in [ProfileState.newPassword]. */
    fun changePassword(manual: String?) = viewModelScope.launch { runChangePassword(manual) }
    fun passwordShown() { _state.update { it.copy(newPassword = null) } }

    /** IPTV changes: the reply is the updated access. */
    fun iptvRemove(id: String) = viewModelScope.launch {
        try { val a = repo.call { it.removeIptv(id) }; _state.update { it.copy(access = a) } }
        catch (e: ApiException) { fail(e) }
    }

    fun iptvReset() = viewModelScope.launch {
        try { val a = repo.call { it.resetIptv() }; _state.update { it.copy(access = a) } }
        catch (e: ApiException) { fail(e) }
    }
}
