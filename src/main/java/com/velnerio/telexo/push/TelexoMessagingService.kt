/*
 * Turns incoming push data messages into notifications, or suppresses them when the matching
 * conversation is already open. Missing fields fall back to defaults, so a bare payload still
 * shows a mail notification. Each notification opens MainActivity and carries the kind and contact
 * as extras. When the token changes, PushManager is initialised and the new token is registered.
 */
package com.velnerio.telexo.push

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velnerio.telexo.MainActivity
import com.velnerio.telexo.R

class TelexoMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // register needs appContext to cache the token, so init must come first.
        PushManager.init(applicationContext)
        PushManager.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val kind = data["kind"] ?: "mail"
        val contact = data["contact"]
        val title = data["title"] ?: "Telexo"
        val body = data["body"] ?: ""

        // already reading this conversation - skip the notification
        if (kind == "telex" && PushRouter.appVisible && contact != null && contact == PushRouter.openContact) return

        val channelId = if (kind == "telex") "telex" else "mail"
        // Using the same id for the same contact makes a newer notification replace the older one.
        // With no contact, all notifications of one kind share an id; for example, every
        // contactless mail collapses into one.
        val notifId = (contact ?: kind).hashCode()

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_PUSH_KIND, kind)
            putExtra(MainActivity.EXTRA_PUSH_CONTACT, contact)
        }
        // The request code is notifId, so each contact gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when that PendingIntent is reused.
        val pi = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_telexo)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(if (kind == "telex") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (kind == "telex") NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_EMAIL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup(data["threadId"] ?: channelId)
            .build()

        try {
            NotificationManagerCompat.from(this).notify(notifId, notif)
        } catch (e: SecurityException) {
            // Android 13+ without POST_NOTIFICATIONS: drop silently
        }
    }
}
