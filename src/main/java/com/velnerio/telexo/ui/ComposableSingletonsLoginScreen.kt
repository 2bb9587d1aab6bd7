/*
 * Holds the login screen's cancel and create-account labels as RowScope composable lambdas, both
 * drawn at 13 sp.
 */
package com.velnerio.telexo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebBlue
import androidx.compose.ui.unit.sp

// Shared composable lambdas for the login screen.
internal object ComposableSingletonsLoginScreen {
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler", fontSize = 13.sp) }
    /**
     * Only this label is colored NebBlue, while the cancel label keeps the default text color.
     */
    val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Créer un compte",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
}
