package com.lanveren.tv.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/** Tolerant decoder for error bodies; decode separately so a non-JSON failure is preserved. */
private val errJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

fun Throwable.toApi(): ApiException = when (this) {
    is ApiException -> this
    is HttpException -> {
        // Reading the body can throw. Any failure leaves raw null, so the code falls back to
        // "server".
        val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
        val dto = raw?.let { runCatching { errJson.decodeFromString(ErrorDto.serializer(), it) }.getOrNull() }
        ApiException(code(), dto?.error ?: "server", dto, this)
    }
    is IOException -> ApiException(0, "network", cause = this)
    else -> ApiException(-1, "server", cause = this)
}

/** Run a suspend call, mapping failures to ApiException. CancellationException is rethrown. */
suspend fun <T> safeApi(block: suspend () -> T): T = try {
    block()
} catch (e: CancellationException) {
    // Rethrown first; otherwise the Throwable catch would wrap cancellation as status -1 and break
    // coroutine cancellation.
    throw e
} catch (t: Throwable) {
    throw t.toApi()
}
