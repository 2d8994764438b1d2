package com.lanveren.tv.core

/// Connectivity snapshot. epoch increments when connectivity comes back or
/// the transport switches, so consumers can tell "same transport, but it
/// dropped in between".
data class NetState(
    val online: Boolean = true,
    val transport: String = "unknown",
    val epoch: Int = 0,
)
