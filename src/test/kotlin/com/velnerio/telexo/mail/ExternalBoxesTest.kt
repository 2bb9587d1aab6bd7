/*
 * Walks the settings screen for external IMAP/SMTP mailboxes. It adds a box after a rejected host,
 * disables and re-enables it, forces a sync, and deletes it behind a confirmation. A second test
 * makes a box the default and checks that the mail tab then opens on it instead of the local
 * inbox. Each step waits on test tags or status text, and per-box tags end with the box address,
 * so those tags and labels must stay stable.
 */
package com.velnerio.telexo.mail

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velnerio.telexo.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ExternalBoxesTest : AppTest() {
    private val box = "moi@ext.example"

    private fun openBoxes() {
        openSettings()
        // Scrolls first because the entry can sit below the visible part of the settings list.
        waitTag("settings-external").performScrollTo().performClick()
    }

    @Test fun addDisableSyncAndDeleteABox() {
        launchAs(seed("alice"))
        openBoxes()
        waitText("Aucune boîte externe")
        waitTag("external-add").performClick()
        // An invalid IMAP host is entered on purpose to hit the validation dialog before the
        // corrected save.
        for ((tag, v) in listOf("email" to box, "imap-host" to "pas un hôte", "smtp-host" to "smtp.ext.example", "user" to "moi"))
            waitTag("external-$tag").performTextReplacement(v)
        // performTextInput types into the empty password field rather than replacing its content.
        waitTag("external-password").performTextInput("motdepasse")
        waitTag("external-save").performClick()
        waitText("Serveur IMAP invalide.")
        waitText("OK").performClick()
        waitTag("external-imap-host").performTextReplacement("imap.ext.example")
        waitTag("external-save").performClick()
        waitGone("Ajouter une boîte")
        waitText(box)
        // A freshly enabled box reports connecting. Disabling it shows Désactivé, re-enabling
        // returns to connecting, and a manual sync ends in Synchronisé.
        waitText("Connexion…")

        waitTag("external-switch-$box").performClick()
        waitText("Désactivé")
        waitTag("external-switch-$box").performClick()
        waitText("Connexion…")
        waitTag("external-sync-$box").performClick()
        waitText("Synchronisé")

        waitTag("external-delete-$box").performClick()
        waitText("Supprimer cette boîte ?")
        // The confirmation names the box being deleted.
        waitText(box)
        waitTag("external-delete-confirm").performClick()
        waitText("Aucune boîte externe")
        waitGone(box)
    }

    @Test fun defaultBoxOpensFirstAndAllBoxesShows() {
        val alice = seed("alice")
        server.receiveMail("zoe@ext.example", alice.address, "Locale", "Bonjour")
        signIn(alice)
        runBlocking {
            // The box is added through the API before launch, so the screen opens with it already
            // listed.
            MailApi.addExternal(alice.accountId, MailApi.NewExternalAccount(box, null, "imap.ext.example", 993, true,
                "smtp.ext.example", 465, true, "moi", "motdepasse"))
        }
        launch()
        openBoxes()
        waitText("Définir par défaut")
        waitTag("external-default-$box").performClick()
        waitText("Boîte par défaut ✓")
        // Goes back from settings to reach the bottom navigation.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitTag("nav-mail").performClick()
        waitText("Aucun message")
        waitText("Toutes les boîtes")
        // Listed once: the account's own group leaves the aggregated box out.
        rule.onAllNodes(hasText("Toutes les boîtes")).assertCountEquals(1)
        // The local inbox message is absent because the default external box opens first and is
        // empty.
        waitGone("Locale")
    }
}
