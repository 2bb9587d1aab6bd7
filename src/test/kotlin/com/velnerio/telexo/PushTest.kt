/*
 * Feeds fake Firebase data messages straight into TelexoMessagingService and reads back the shadow
 * NotificationManager. It checks which channel each kind lands on, that a telex is suppressed
 * while its thread is on screen, and where tapping a notification leads. Each message carries
 * kind, contact, title and body, and kind matches the posted channel id. Token refresh is checked
 * against the server's push registrations rather than the UI.
 */
package com.velnerio.telexo

import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.velnerio.telexo.push.TelexoMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Created on first push, so a test that never pushes builds no service.
     */
    private val service by lazy { Robolectric.buildService(TelexoMessagingService::class.java).create().get() }
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    private fun push(kind: String, contact: String) = service.onMessageReceived(
        RemoteMessage.Builder("x").setData(mapOf("kind" to kind, "contact" to contact, "title" to contact, "body" to "Coucou")).build()
    )

    @Test fun telexPushIsNotifiedUnlessItsThreadIsOnScreenAndTappingItOpensTheThread() {
        val alice = seed("alice")
        server.receiveMail("bob@chat.example", alice.address, "Salut", "Coucou")
        signIn(alice)
        push("telex", "bob@chat.example")
        val telex = notifications.allNotifications.single()
        assertEquals("telex", telex.channelId)

        // Launching the saved contentIntent starts what a tap would start, which puts the sender's
        // thread on screen.
        scenario = ActivityScenario.launch(shadowOf(telex.contentIntent).savedIntent)
        waitText("Coucou", substring = true)
        rule.waitForIdle()
        // Clears earlier notifications so that the counts below reflect only the pushes made while
        // the thread is visible.
        manager.cancelAll()
        push("telex", "bob@chat.example")
        assertEquals(0, notifications.allNotifications.size)
        // A mail push from the same contact is still posted, so suppression covers only telex
        // pushes for the visible thread.
        push("mail", "bob@chat.example")
        assertEquals(listOf("mail"), notifications.allNotifications.map { it.channelId })

        // Moving to CREATED takes the thread off screen, so the same telex push is notified again.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        manager.cancelAll()
        push("telex", "bob@chat.example")
        assertEquals(listOf("telex"), notifications.allNotifications.map { it.channelId })
    }

    @Test fun tappingAMailPushOpensMail() {
        signIn(seed("alice"))
        push("mail", "carol@outside.example")
        scenario = ActivityScenario.launch(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        waitText("Boîte de réception")
    }

    @Test fun newTokenIsRegisteredAtTheRelay() {
        val alice = seed("alice")
        signIn(alice)
        service.onNewToken("jeton-1")
        // Registration happens in the background, so the test polls until the server maps the
        // token to the signed-in email.
        rule.waitUntil(15_000) { server.pushRegistrations["jeton-1"] == alice.email }
    }
}
