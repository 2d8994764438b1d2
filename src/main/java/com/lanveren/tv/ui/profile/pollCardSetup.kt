/*
 * Repeatedly checks a card setup until the server reports "done" or "expired", then clears the
 * waiting and QR state and shows the matching note.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.R
import com.lanveren.tv.data.remote.CardSetupDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Waits for card linking to finish: polls every 3 s, up to 200 attempts.
internal suspend fun ProfileViewModel.pollCardSetup(dto: CardSetupDto) {
    repeat(200) {
        delay(3_000)
        // A failed check still uses up one attempt, and the loop moves on.
        val inv = runCatching { repo.call { cardSetupCheck(it, dto) } }.getOrNull()
            ?: return@repeat
        // Any other status keeps the loop running.
        when (inv.status) {
            "done" -> {
                _state.update { it.copy(waiting = null, qr = null) }
                note(R.string.a_card_linked)
                load()
                return
            }
            "expired" -> {
                _state.update { it.copy(waiting = null, qr = null) }
                note(R.string.a_card_setup_fail)
                return
            }
        }
    }
    // timeout: reset the card-linking state
    _state.update { it.copy(waiting = null) }
}
