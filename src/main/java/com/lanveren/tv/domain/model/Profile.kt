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
    /** Linked card; null if there is none. */
    val card: Card? = null,
    /** Email linked to the account; null if there is none. */
    val email: String? = null,
    /** Whether Telegram is linked. */
    val telegram: Boolean? = null,
    /** Available tariffs. */
    val tariffs: List<Tariff> = emptyList(),
    /** Allowed payment methods. */
    val payNewCard: Boolean = false,
    val paySavedCards: Boolean = false,
    val payFree: Boolean = false,
)
