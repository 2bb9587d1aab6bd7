/*
 * Holds four RowScope composable lambdas, each stored once in a singleton object, that give the
 * register screen its labels for an existing account, resending the code, copying the key and
 * starting.
 */
package com.velnerio.telexo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebBlue
import androidx.compose.ui.unit.sp

// Shared composable lambdas for the register screen.
internal object ComposableSingletonsRegisterScreen {
    val haveAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            "J'ai déjà un compte",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    val resendCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Renvoyer le code",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    val copyKeyLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Copier la clé",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    /**
     * Unlike the three NebBlue labels above at 13 sp, this one uses 16 sp and the default text
     * color.
     */
    val startLabel: @Composable RowScope.() -> Unit = { Text("Commencer", fontSize = 16.sp) }
}
