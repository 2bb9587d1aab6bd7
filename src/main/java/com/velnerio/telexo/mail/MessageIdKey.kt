/*
 * Key function that returns each message's id, held in one shared object.
 */
package com.velnerio.telexo.mail

internal object MessageIdKey : (TelexoMessageSummary) -> String {
    override fun invoke(message: TelexoMessageSummary): String = message.id
}
