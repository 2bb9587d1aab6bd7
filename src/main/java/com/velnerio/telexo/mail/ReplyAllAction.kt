/*
 * A click handler object that, at call time, reads the loaded message and the decrypted subject
 * and body from shared state, and passes the reply-all request built by replyRequest to onReply.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal class ReplyAllAction(
    private val messageState: MutableState<TelexoMessage?>,
    private val onReply: (MailComposeRequest) -> Unit,
    private val store: MailStore,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no message loaded, onReply is not called and nothing happens.
        val msg = messageState.value ?: return
        // Same as ReplyAction except that the final replyRequest flag is true.
        onReply(replyRequest(store, msg, subjectState.value, bodyState.value, true))
    }
}
