/*
 * Sends the on flag for one external account to the mail API, then reloads even if that call
 * threw.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal suspend fun updateExternalAccount(
    ext: TelexoExternalAccount,
    on: Boolean,
    error: MutableState<String?>,
    accountId: MutableState<String?>,
    externals: MutableState<List<TelexoExternalAccount>>,
) {
    try { MailApi.updateExternal(ext.id, on) } catch (e: Exception) { error.value = e.message }
    reload(accountId, externals)
}
