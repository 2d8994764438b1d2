/*
 * Adds language, user agent and, if a token is stored, a bearer header to each request, then
 * passes the response back untouched. Only when a token exists and the path is under /api/client/
 * are 401 and 403 replies inspected, and their body text picks the session event.
 */
package com.lanveren.tv.data.remote

import com.lanveren.tv.data.local.SessionStore
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.Response

// Attach auth and the language header, and report sessions that were
// revoked, blocked or expired on the server.
class AuthInterceptor(
    private val store: SessionStore,
    private val lang: () -> String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("Accept-Language", lang())
            .header("User-Agent", "lanveren-android")
        store.token?.let { builder.header("Authorization", "Bearer $it") }

        val response = chain.proceed(builder.build())
        // The path comes from the incoming request; the rebuilt one keeps the same URL.
        val path = chain.request().url.encodedPath
        val authPath = path.startsWith("/api/client/")
        if (store.token != null && authPath) {
            when (response.code) {
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                    // peekBody copies at most 2048 bytes without consuming the body, so the caller
                    // can still read it; any read failure becomes an empty string.
                    val body = runCatching { response.peekBody(2048).string() }.getOrNull().orEmpty()
                    // A revoked token is not the same as an expired one.
                    when {
                        body.contains("\"revoked\"") -> SessionEvents.emit(SessionEvent.REVOKED)
                        body.contains("\"blocked\"") -> SessionEvents.emit(SessionEvent.BLOCKED)
                        // A 403 whose body has neither marker emits no event.
                        response.code == HttpURLConnection.HTTP_UNAUTHORIZED -> SessionEvents.emit(
                            SessionEvent.EXPIRED,
                        )
                    }
                }
                else -> Unit
            }
        }
        return response
    }
}
