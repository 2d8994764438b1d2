package com.lanveren.tv.domain.model

/**
 * telegram is a nullable Boolean, so null stays distinct from false. The three pay flags default
 * to false.
 */
data class Profile(
    val name: String,
    val iptvLogin: String?,
    val balanceCents: Long,
    val subscription: Subscription?,
    val active: Boolean,
    val bot: String,
    val renewUrl: String,
    /** Привязанная карта; null, если её нет. */
    val card: Card? = null,
    /** Привязанная к аккаунту почта; null, если её нет. */
    val email: String? = null,
    /** Привязан ли Telegram. */
    val telegram: Boolean? = null,
    /** Доступные тарифы. */
    val tariffs: List<Tariff> = emptyList(),
    /** Разрешённые способы оплаты. */
    val payNewCard: Boolean = false,
    val paySavedCards: Boolean = false,
    val payFree: Boolean = false,
)
