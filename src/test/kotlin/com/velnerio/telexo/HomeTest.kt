/*
 * Covers the home screen and the profile tab against the test backend. The home test checks
 * per-address unread counts, where mail from a chat address counts as telex and other mail as
 * mail, and that refresh picks up new messages. The others upload a profile photo through an
 * intercepted picker result and delete it again, open overlays and external links from the
 * profile, and confirm that logout asks first and then removes the push token from the server.
 */
package com.velnerio.telexo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.velnerio.telexo.push.TelexoMessagingService
import com.velnerio.telexo.ui.components.AvatarLoader
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    /** Loads through AvatarLoader off the main thread, so the screen's own load can finish meanwhile. */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun loadAvatar(addr: String) = GlobalScope.async(Dispatchers.IO) { AvatarLoader.load(addr) }
        .also { rule.waitUntil(15_000) { it.isCompleted } }.getCompleted()

    private fun scrollHomeTo(text: String) {
        // Retried because performScrollToNode throws until the list holds a matching item.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("home-list").performScrollToNode(hasText(text)) }.isSuccess }
    }

    @Test fun homeShowsUnreadTelexBoxesAndMailsAndRefreshPicksUpNewOnes() {
        val alice = seed("alice")
        val pro = "alice.pro@chat.example"
        server.createMailAccount(alice.email, pro, alice.key)
        server.receiveMail("Jean Dupont <jean.dupont@outside.example>", alice.address, "Facture", "Bonjour")
        launchAs(alice)
        waitText("Aucun telex en attente")
        // Before refresh the main address has one unread mail from an outside sender and no telex.
        waitText("1 mails non lus · 0 telex non lus")
        scrollHomeTo("Facture")
        waitText("Jean Dupont")
        waitText("JD")

        server.receiveMail("bob@chat.example", pro, "Salut", "Coucou")
        server.receiveMail("bob@chat.example", pro, "Re", "Tu es là ?")
        server.receiveMail("dave@outside.example", alice.address, "Nouveau", "x")
        rule.onNodeWithTag("home-refresh").performClick()
        scrollHomeTo("dave@outside.example")
        scrollHomeTo("2 mails non lus · 0 telex non lus")
        // After refresh the main address counts two mails, the one before plus the new one, and
        // the second address counts two telex for the two messages from the chat sender.
        scrollHomeTo("0 mails non lus · 2 telex non lus")
        scrollHomeTo("bob")
        waitGone("Aucun telex en attente")
        // The unread badge for the two telex messages.
        waitText("2")
        waitText("bob").performClick()
        waitText("Tu es là ?", substring = true)
    }

    @Test fun profileGreetsAndAvatarUploadIsStoredForTheAddressThenDeleted() {
        val alice = seed("alice")
        val activity = launchAs(alice)
        openSettings()
        waitText("Bonjour, Alice")
        waitTag("settings-avatar").performClick()
        waitText("Photo de profil")
        // With no photo, the avatar shows the user's initial.
        waitText("A")
        waitTag("avatar-choose").performClick()
        val png = File.createTempFile("photo", ".png")
        // A blank 40 by 40 PNG written to a temp file stands as the picked image.
        png.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.onActivity {
            val shadow = shadowOf(it)
            val req = shadow.nextStartedActivityForResult
            // Answers the picker activity the screen started with the file's URI, as a gallery
            // would.
            shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        waitGone("A")
        // After the upload, AvatarLoader must find a photo for the address, and none once it is
        // deleted.
        assertNotNull(loadAvatar(alice.address))
        rule.onNodeWithTag("avatar-delete").performClick()
        waitText("A")
        assertNull(loadAvatar(alice.address))
    }

    @Test fun settingsOpenExternalBoxesContactsAndLinks() {
        val activity = launchAs(seed("alice"))
        // Goes through the activity's back dispatcher, so TelexoApp's BackHandler closes the
        // overlay.
        fun back() = activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openSettings()
        waitTag("settings-external").performScrollTo().performClick()
        waitText("Aucune boîte externe")
        back()
        waitTag("settings-contacts").performScrollTo().performClick()
        waitText("Aucun contact")
        back()
        val urls = listOf("settings-portal", "settings-site", "settings-privacy").map {
            waitTag(it).performScrollTo().performClick()
            // Each link starts an activity; its data string is the URL that was opened.
            shadowOf(context as Application).nextStartedActivity.dataString
        }
        assertEquals(listOf("https://portal.example", "https://product.example", "https://legal.example/privacy"), urls)
    }

    @Test fun logoutAsksFirstThenUnregistersThePushTokenAndShowsLogin() {
        val alice = seed("alice")
        launchAs(alice)
        Robolectric.buildService(TelexoMessagingService::class.java).create().get().onNewToken("jeton-1")
        // onNewToken registers the token asynchronously; the server then maps it to the user's
        // email.
        rule.waitUntil(15_000) { server.pushRegistrations["jeton-1"] == alice.email }
        openSettings()
        waitTag("settings-logout").performScrollTo().performClick()
        waitText("Se déconnecter ?")
        // Cancelling keeps the session and the profile screen.
        rule.onNodeWithTag("logout-cancel").performClick()
        waitGone("Se déconnecter ?")
        waitTag("settings-greeting")
        rule.onNodeWithTag("settings-logout").performScrollTo().performClick()
        waitTag("logout-confirm").performClick()
        waitText("Se connecter")
        // Logout must also remove the token registration from the server.
        rule.waitUntil(15_000) { "jeton-1" !in server.pushRegistrations }
    }
}
