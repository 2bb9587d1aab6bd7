package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal class ReplyAction(
    private val messageState: MutableState<TelexoMessage?>,
    private val onReply: (MailComposeRequest) -> Unit,
    private val store: MailStore,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no message loaded, onReply is not called and no request is built.
        val msg = messageState.value ?: return
        // The final false is the only difference from ReplyAllAction, which passes true.
        onReply(replyRequest(store, msg, subjectState.value, bodyState.value, false))
    }
}
