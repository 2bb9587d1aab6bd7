/*
 * Sets up Android notification channels and manages this device's push token with a remote relay.
 * init must run first, because every other member reads appContext through SharedPreferences or
 * the package name. The token is cached locally before any network call. That way unregister can
 * later name the token even if registration never reached the server. Network calls go through
 * Api.send on a private IO scope, and their failures are only logged or ignored.
 */
package com.velnerio.telexo.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.shared.Api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object PushManager {
    private const val BASE = "https://push-relay.example"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later enable or register
     * calls can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun getCachedToken(): String? =
        appContext.getSharedPreferences("telexo_push", Context.MODE_PRIVATE).getString("fcm_token", null)
    private fun setCachedToken(token: String) =
        appContext.getSharedPreferences("telexo_push", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()

    fun init(context: Context) {
        appContext = context.applicationContext
        createChannels()
    }

    fun permissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /** Fetches the current FCM token and registers it with the server, if a session exists. */
    fun enable() {
        // Without a session the token is not even fetched, so nothing gets cached here either.
        if (SessionStore.token == null) return
        scope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                register(token)
            } catch (e: Exception) { Log.w("TelexoPush", "FCM token error: $e") }
        }
    }

    fun register(token: String) {
        // The token is cached before the session check, so it is kept even when there is no
        // session to register it under.
        setCachedToken(token)
        if (SessionStore.token == null) return
        scope.launch {
            try {
                Api.send("$BASE/api/push/register", "POST",
                    """{"token":"$token","platform":"android"}""")
            } catch (e: Exception) { Log.w("TelexoPush", "Push register error: $e") }
        }
    }

    /**
     * Suspends in the caller's coroutine instead of launching on scope, so a caller can wait for
     * it to finish. Any failure is swallowed.
     */
    suspend fun unregister() {
        // With no cached token there is nothing to name, so it returns without a request.
        val t = getCachedToken() ?: return
        try {
            Api.send("$BASE/api/push/unregister", "POST", """{"token":"$t"}""")
        } catch (e: Exception) {}
    }

    /**
     * Builds an android.resource URI from the raw resource id, so the channel plays a sound
     * bundled with the app.
     */
    private fun soundUri(resId: Int): Uri =
        Uri.parse("android.resource://${appContext.packageName}/$resId")

    /**
     * Android fixes a channel's sound and importance when the channel is first created. Later
     * calls with the same id cannot change them.
     */
    private fun createChannels() {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // High importance allows the telex channel to show heads-up alerts, unlike the
        // default-importance mail channel.
        nm.createNotificationChannel(NotificationChannel("telex", "Telex", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Messages instantanés"
            setSound(soundUri(com.velnerio.telexo.R.raw.telex), attrs)
            enableVibration(true)
        })
        nm.createNotificationChannel(NotificationChannel("mail", "Mail", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Nouveaux emails"
            setSound(soundUri(com.velnerio.telexo.R.raw.mail_tone), attrs)
        })
    }
}
