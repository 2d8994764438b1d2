package com.lanveren.tv.ui.profile

import com.lanveren.tv.R
import com.lanveren.tv.data.remote.CardSetupDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Ждём окончания привязки карты: опрос раз в 3 с, до 200 попыток.
internal suspend fun ProfileViewModel.pollCardSetup(dto: CardSetupDto) {
    // 200 attempts at 3 s each is about 10 minutes before the reset below.
    repeat(200) {
        delay(3_000)
        // A failed check is swallowed and just uses up an attempt.
        val inv = runCatching { repo.call { cardSetupCheck(it, dto) } }.getOrNull()
            ?: return@repeat
        // Any other status keeps polling.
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
    // таймаут — сбрасываем состояние привязки
    _state.update { it.copy(waiting = null) }
}
