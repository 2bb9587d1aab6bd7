package com.velnerio.telexo.mail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebTextSecondary

@Composable
internal fun ReplyIcon(messageState: MutableState<TelexoMessage?>) {
    // NebBlue only while messageState holds a message, else NebTextSecondary, matching
    // ReplyAction, which does nothing when it is null.
    Icon(
        Icons.AutoMirrored.Filled.Reply,
        contentDescription = "Répondre",
        tint = if (messageState.value != null) NebBlue else NebTextSecondary,
    )
}
