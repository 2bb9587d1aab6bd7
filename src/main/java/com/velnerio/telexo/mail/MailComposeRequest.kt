/*
 * Compose inputs for a reply, where each field defaults to null or empty.
 */
package com.velnerio.telexo.mail

data class MailComposeRequest(
    val replyTo: TelexoMessage? = null,
    val replySubject: String = "",
    val replyQuote: String = "",
    val replyCc: String = "",
)
