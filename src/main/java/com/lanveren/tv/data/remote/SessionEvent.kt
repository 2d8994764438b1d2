package com.lanveren.tv.data.remote

/** Discriminator for SessionEvents. */
enum class SessionEvent { REVOKED, EXPIRED, BLOCKED }
