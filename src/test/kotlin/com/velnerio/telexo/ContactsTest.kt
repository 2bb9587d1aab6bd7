/*
 * Runs one flow over the contacts overlay: adding with address validation, a duplicate refused by
 * the server, renaming, deleting, and an edit whose contact another client has already deleted.
 * Between steps it checks that the Telex conversation list shows the contact's name in place of
 * the sender's address, and falls back once the contact is gone. Nodes are waited for in the
 * merged tree, and form fields are reached by their position among text-editable nodes.
 */
package com.velnerio.telexo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.velnerio.telexo.shared.ContactsApi
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ContactsTest : AppTest() {
    /**
     * Same wait as waitFor, but on the merged tree, so a row's texts can be matched together on
     * one node.
     */
    private fun node(m: SemanticsMatcher) = m.let {
        rule.waitUntil(15_000) { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(it)[0]
    }
    /**
     * Index by position among editable fields: 0 is the address, 1 the name, 2 the value shown
     * after the address in the row.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Requiring a click action keeps this from matching any non-clickable text that reads the
     * same.
     */
    private val save get() = rule.onNode(hasText("Enregistrer") and hasClickAction())
    private fun conversationWith(name: String) {
        waitTag("nav-telex").performClick()
        // The conversation row must carry both the expected label and the preview text from the
        // received mail.
        node(hasText(name) and hasText("Coucou"))
    }
    private fun contacts() = waitTag("nav-contacts").performClick()

    @Test fun addListEditDeleteAndNamesReplaceAddresses() {
        val alice = seed("alice")
        server.receiveMail("carol@chat.example", alice.address, "Telex", "Coucou")
        launchAs(alice)
        contacts()
        waitText("Aucun contact")
        node(hasContentDescription("Ajouter")).performClick()
        waitText("Nouveau contact")
        save.assertIsNotEnabled()
        // An address with no dot in its domain, and below one with no @, both keep the save button
        // disabled.
        field(0).performTextReplacement("carol@chat")
        save.assertIsNotEnabled()
        field(0).performTextReplacement("carol.chat")
        save.assertIsNotEnabled()
        field(0).performTextReplacement("carol@chat.example")
        field(1).performTextReplacement("Carole Martin")
        field(2).performTextReplacement("Acme")
        save.assertIsEnabled().performClick()
        node(hasText("Carole Martin") and hasText("carol@chat.example · Acme"))
        // Added twice: the server refuses and the screen says so.
        node(hasContentDescription("Ajouter")).performClick()
        field(0).performTextReplacement("carol@chat.example")
        save.performClick()
        waitText("Ce contact existe déjà.")
        node(hasContentDescription("Fermer")).performClick()
        conversationWith("Carole Martin")

        contacts()
        node(hasText("Carole Martin") and hasClickAction()).performClick()
        waitText("Modifier le contact")
        field(1).performTextReplacement("Carole Dupont")
        save.performClick()
        node(hasText("Carole Dupont") and hasClickAction()).performClick()
        waitText("Supprimer ce contact").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Aucun contact")
        node(hasContentDescription("Fermer")).performClick()
        // With the contact deleted, the row falls back to a label taken from the address.
        conversationWith("carol")

        // Edited here once another device has deleted it: the refusal is shown too.
        contacts()
        node(hasContentDescription("Ajouter")).performClick()
        field(0).performTextReplacement("carol@chat.example")
        save.performClick()
        node(hasText("carol@chat.example") and hasClickAction()).performClick()
        waitText("Modifier le contact")
        // Deleted straight through the API while the edit form is still open; single fails unless
        // exactly one contact exists.
        runBlocking { ContactsApi.delete(ContactsApi.list().single().id) }
        save.performClick()
        waitText("Contact introuvable.")
    }
}
