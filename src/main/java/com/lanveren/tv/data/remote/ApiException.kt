package com.lanveren.tv.data.remote

/** Parsed API error. status 0 = network failure; -1 = any other non-HTTP failure. code is the API `error` string or a fallback. */
class ApiException(
    val status: Int,
    val code: String,
    val details: ErrorDto? = null,
    cause: Throwable? = null,
) : Exception("$status $code", cause) {
    /**
     * True only for status 0, which toApi assigns to IOException.
     */
    val isNetwork: Boolean get() = status == 0
}
