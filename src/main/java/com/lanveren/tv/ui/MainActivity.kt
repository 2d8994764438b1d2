/*
 * Hosts the app's only Compose tree and picks the screen to show from the gate state that
 * AppViewModel exposes. A splash overlays the content once per process. Its onEntered callback
 * lets the gate screens compose underneath it. Its onDone callback records in SplashOnce that it
 * has played, so later activity instances skip it. The login and main screens can change the
 * language through setLang, which recreates the activity so that attachBaseContext wraps the new
 * locale.
 */
package com.lanveren.tv.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanveren.tv.core.Lang
import com.lanveren.tv.ui.login.LoginScreen
import com.lanveren.tv.ui.status.BlockedScreen
import com.lanveren.tv.ui.status.RevokedScreen
import com.lanveren.tv.ui.theme.Buno
import com.lanveren.tv.ui.theme.BunoTheme

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes AppViewModel to this activity, so the same instance and its gate state
     * outlive the recreate() in setLang and configuration changes.
     */
    private val app: AppViewModel by viewModels()

    // Apply the chosen app language before any string is resolved.
    override fun attachBaseContext(base: Context) = super.attachBaseContext(Lang.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent dark system bars (light icons).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            BunoTheme {
                // Collection follows the lifecycle: it pauses while the activity is below STARTED
                // and resumes when it returns.
                val gate by app.gate.collectAsStateWithLifecycle()
                // Gate content is composed only once the splash reveals it, or
                // right away when the splash was already shown in this process.
                var contentVisible by remember { mutableStateOf(SplashOnce.shown) }
                // All gate screens and the splash share one Box, with the
                // splash drawn on top.
                Box(modifier = Modifier.fillMaxSize().background(Buno.night)) {
                    // On a first launch this stays false until the splash calls onEntered. When
                    // SplashOnce.shown is already true, the content starts visible and the splash
                    // below never composes.
                    if (contentVisible) {
                        when (gate) {
                            Gate.LOADING -> CircularProgressIndicator(
                                color = Buno.film,
                                modifier = Modifier.align(Alignment.Center),
                            )

                            // The login, revoked and blocked screens get safeDrawingPadding so
                            // they stay clear of the transparent bars. Main is given no padding
                            // here.
                            Gate.LOGIN -> Box(modifier = Modifier.safeDrawingPadding()) {
                                LoginScreen(onDone = app::loggedIn, onLang = ::setLang)
                            }

                            Gate.REVOKED -> Box(modifier = Modifier.safeDrawingPadding()) {
                                // Revoked and blocked both route their login action to
                                // app.toLogin.
                                RevokedScreen(onLogin = app::toLogin)
                            }

                            Gate.BLOCKED -> Box(modifier = Modifier.safeDrawingPadding()) {
                                BlockedScreen(onLogin = app::toLogin)
                            }

                            Gate.MAIN -> Main(
                                onLogout = { app.logout() },
                                onLang = ::setLang,
                            )
                        }
                    }

                    // Dismiss after one play so rotations/recompositions
                    // don't replay it.
                    var showSplash by remember { mutableStateOf(!SplashOnce.shown) }
                    // The flag is set only in onDone, not in onEntered. If the activity is
                    // recreated after onEntered but before onDone, the splash plays again.
                    if (showSplash) {
                        Splash(
                            onEntered = { contentVisible = true },
                            onDone = {
                                SplashOnce.shown = true
                                showSplash = false
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Lang.set gets this activity as its Context. recreate() then rebuilds the activity, which
     * runs attachBaseContext again through Lang.wrap.
     */
    internal fun setLang(code: String) {
        Lang.set(this, code)
        recreate()                          // re-resolve strings in the new language
    }
}
