package com.lanveren.tv.core

import android.content.Context
import com.lanveren.tv.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/// OkHttp factory whose trust store holds the system roots plus the bundled
/// Let's Encrypt root (ISRG Root X1), so devices lacking that root still
/// complete TLS.
object Http {
    /// Shared client builder: bundled-root trust store + every response from
    /// the service host feeds ServerClock (Date header and request timing).
    fun client(context: Context, configure: OkHttpClient.Builder.() -> Unit = {}): OkHttpClient {
        val tm = trustManager(context)
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
        val b = OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, tm)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addNetworkInterceptor(Interceptor { chain ->
                val sentMs = System.currentTimeMillis()
                // As a network interceptor this runs once per network hop, including redirects.
                // Responses served from cache skip it.
                val resp = chain.proceed(chain.request())
                // A suffix match, so subdomains of the service host also feed ServerClock.
                if (resp.request.url.host.endsWith("media-service.example"))
                    ServerClock.observe(resp.header("Date"), sentMs, System.currentTimeMillis())
                resp
            })
        // Caller configuration runs after the defaults, so it can override the timeouts or add
        // interceptors.
        configure(b)
        return b.build()
    }

    private fun trustManager(context: Context): X509TrustManager {
        // system roots
        val defaultTm = defaultTm(null)
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // A keystore passed to the factory replaces the default roots rather than adding to them.
        // So the system roots are copied in first, and the bundled root is added alongside them.
        defaultTm.acceptedIssuers.forEachIndexed { i, cert -> ks.setCertificateEntry("sys$i", cert) }
        // + bundled ISRG Root X1
        context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
            ks.setCertificateEntry("isrg_root_x1", cert)
        }
        return defaultTm(ks)
    }

    private fun defaultTm(ks: KeyStore?): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        // Takes the first X509 trust manager; first() throws if the factory returns none.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
