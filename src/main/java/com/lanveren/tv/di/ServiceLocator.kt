/*
 * Builds the app's data layer once from a Context and keeps it in lateinit properties for global
 * access. init must run before any property is read, or Kotlin throws
 * UninitializedPropertyAccessException. Setup runs in dependency order: context-bound helpers
 * first, then two HTTP clients, then a Retrofit API wrapped with a demo API in ApiProvider, and
 * finally Room-backed and network repositories built on that provider.
 */
package com.lanveren.tv.di

import android.content.Context
import com.lanveren.tv.core.DeviceInfo
import com.lanveren.tv.core.Http
import com.lanveren.tv.core.Lang
import com.lanveren.tv.core.NetworkMonitor
import com.lanveren.tv.data.local.AppDatabase
import com.lanveren.tv.data.local.SessionStore
import com.lanveren.tv.data.remote.AuthInterceptor
import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.DemoApi
import com.lanveren.tv.data.repository.ApiProvider
import com.lanveren.tv.data.repository.AuthRepositoryImpl
import com.lanveren.tv.data.repository.ChannelRepositoryImpl
import com.lanveren.tv.data.repository.PlaybackRepo
import com.lanveren.tv.data.repository.ProfileRepositoryImpl
import com.lanveren.tv.domain.repository.AuthRepository
import com.lanveren.tv.domain.repository.ChannelRepository
import com.lanveren.tv.domain.repository.ProfileRepository
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Single place that wires the data layer (api / mocked api -> repos -> room).
 */
object ServiceLocator {
    lateinit var app: Context private set
    lateinit var device: DeviceInfo private set
    lateinit var network: NetworkMonitor private set
    lateinit var session: SessionStore private set
    lateinit var channels: ChannelRepository private set
    lateinit var auth: AuthRepository private set
    lateinit var profile: ProfileRepository private set
    lateinit var playback: PlaybackRepo private set
    lateinit var reportApi: BunoApi private set
    lateinit var apiClient: OkHttpClient private set   // auth + language interceptor -> JSON API
    lateinit var mediaClient: OkHttpClient private set // no auth interceptor

    fun init(context: Context) {
        // Stores the application context, which lives as long as the process rather than one
        // screen.
        app = context.applicationContext
        device = DeviceInfo(app)
        network = NetworkMonitor(app)
        session = SessionStore(app)

        apiClient = Http.client(app) {
            // Passes a lambda, so the language is read each time the interceptor calls it rather
            // than fixed at init.
            addInterceptor(AuthInterceptor(session) { Lang.get(app) })
        }
        mediaClient = Http.client(app)

        // Lenient parsing: unknown fields are skipped, nulls are left out when encoding, and
        // values invalid for a property fall back to its default.
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
        // A JVM system property named lanveren.api overrides the base URL; without it the fixed
        // default host is used.
        val realApi = Retrofit.Builder()
            .baseUrl(System.getProperty("lanveren.api") ?: "https://streaming.example/")
            .client(apiClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(BunoApi::class.java)
        // reportApi is the raw Retrofit instance itself, not routed through ApiProvider.
        reportApi = realApi
        val api = ApiProvider(
            real = realApi,
            demo = DemoApi(),
            store = session,
        )
        val dao = AppDatabase.create(app).channels()
        channels = ChannelRepositoryImpl(api, dao)
        // channels must already be assigned here, because AuthRepositoryImpl receives it.
        auth = AuthRepositoryImpl(api, session, device, channels)
        profile = ProfileRepositoryImpl(api)
        playback = PlaybackRepo(app, api)
    }
}
