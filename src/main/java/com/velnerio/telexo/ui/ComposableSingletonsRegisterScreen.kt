package com.velnerio.telexo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebBlue
import androidx.compose.ui.unit.sp

// Shared composable lambdas for the register screen.
internal object ComposableSingletonsRegisterScreen {
    /**
     * Same NebBlue and 13sp as the other link labels; change them together to keep one style.
     */
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            "J'ai déjà un compte",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            "Renvoyer le code",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            "Copier la clé",
            color = NebBlue,
            fontSize = 13.sp
        )
    }
    /**
     * Uses 16sp rather than the 13sp of the other labels here.
     */
    val lambda_4: @Composable RowScope.() -> Unit = { Text("Commencer", fontSize = 16.sp) }
}
