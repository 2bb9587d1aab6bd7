/*
 * Holds four composable lambdas, each stored once in a singleton object, that draw the contacts
 * screen's back and add icons and its save and cancel labels.
 */
package com.velnerio.telexo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebBlue

// Shared composable lambdas for the contacts screen.
internal object ComposableSingletonsContactsScreen {
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
    /**
     * Only the add icon is tinted NebBlue, while the back icon keeps Icon's default tint.
     */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, "Ajouter un contact", tint = NebBlue) }
    /**
     * The RowScope receiver lets these labels fill slots that expect row content, such as Material
     * 3 button bodies.
     */
    val saveLabel: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }
}
