/*
 * Collects error reports with platform, device, OS and network context and sends them through
 * ServiceLocator.reportApi on a background IO scope. install wraps the current uncaught-exception
 * handler so each crash is stored as JSON in SharedPreferences. A later call to install reads and
 * clears that queue and sends each entry. error sends a non-fatal report right away.
 */
package com.lanveren.tv.core

import android.content.Context
import android.os.Build
import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client error reports via reportApi.
 * Installed as the Thread.UncaughtExceptionHandler; crashes are saved to
 * SharedPreferences and sent on the next launch.
 * Only the error location & device context.
 */
object CrashReporter {
    private const val PREFS = "lanveren_crash"
    private const val KEY = "pending"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun platform() = if (ServiceLocator.device.isTv) "android_tv" else "android"

    /**
     * Fields are cut to fixed lengths; a 700-character message keeps its first 600.
     */
    private fun base(kind: String, code: String, message: String, stack: String): Map<String, String> = mapOf(
        "platform"    to platform(),
        "kind"        to kind,
        "code"        to code.take(60),
        "message"     to message.take(600),
        "stack"       to stack.take(6000),
        "app_version" to "1.11.0",
        "device"      to "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
        "os"          to "Android ${Build.VERSION.RELEASE}",
        "network"     to ServiceLocator.network.state.value.transport,
    )

    /** Install the handler + send pending crashes. */
    fun install(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val arr = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
                // Crashes are added only while fewer than five are stored, so a sixth is not
                // saved.
                if (arr.length() < 5) {   // queue size cap
                    val body = base("crash", e.javaClass.simpleName, "${e.message ?: e.javaClass.name} [${t.name}]",
                        e.stackTraceToString())
                    arr.put(JSONObject(body))
                    // commit writes before the previous handler runs, which may end the process.
                    prefs.edit().putString(KEY, arr.toString()).commit()   // commit: sync write
                }
            }
            previous?.uncaughtException(t, e)
        }
        // Send pending crashes from the previous session.
        val pending = prefs.getString(KEY, null) ?: return
        // The queue is cleared before sending, so each stored report is tried at most once.
        prefs.edit().remove(KEY).apply()
        scope.launch {
            runCatching {
                val arr = JSONArray(pending)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val map = o.keys().asSequence().associateWith { o.optString(it) }
                    runCatching { ServiceLocator.reportApi.report(map) }
                }
            }
        }
    }

    /** Send an error report (fire-and-forget). */
    fun error(kind: String, code: String, message: String, channelId: Int? = null) {
        // channel_id is added only for a non-null channelId, and stack is empty here.
        val body = base(kind, code, message, "") + (channelId?.let { mapOf("channel_id" to it.toString()) } ?: emptyMap())
        scope.launch { runCatching { ServiceLocator.reportApi.report(body) } }
    }
}
