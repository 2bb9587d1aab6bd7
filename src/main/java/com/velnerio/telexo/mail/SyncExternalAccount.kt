package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal suspend fun syncExternalAccount(
    ext: TelexoExternalAccount,
    error: MutableState<String?>,
    accountId: MutableState<String?>,
    externals: MutableState<List<TelexoExternalAccount>>,
) {
    // A failure becomes error text; reload runs whether the sync succeeded or not.
    try { MailApi.syncExternal(ext.id) } catch (e: Exception) { error.value = e.message ?: "Synchronisation impossible." }
    reload(accountId, externals)
}
