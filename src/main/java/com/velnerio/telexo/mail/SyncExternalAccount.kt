package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal suspend fun syncExternalAccount(
    ext: TelexoExternalAccount,
    accountId: MutableState<String?>,
    externals: MutableState<List<TelexoExternalAccount>>,
) {
    // Every Throwable is swallowed here, so error is never set.
    try { MailApi.syncExternal(ext.id) } catch (_: Throwable) {}
    reload(accountId, externals)
}
