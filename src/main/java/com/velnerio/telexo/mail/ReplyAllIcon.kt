package com.velnerio.telexo.mail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReplyAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebTextSecondary

@Composable
internal fun ReplyAllIcon(messageState: MutableState<TelexoMessage?>) {
    // Same tint rule as ReplyIcon: NebBlue only while a message is present, NebTextSecondary when
    // messageState is null.
    Icon(
        Icons.AutoMirrored.Filled.ReplyAll,
        contentDescription = "Répondre à tous",
        tint = if (messageState.value != null) NebBlue else NebTextSecondary,
    )
}
