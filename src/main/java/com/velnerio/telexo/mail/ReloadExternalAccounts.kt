/*
 * Suspending entry point that only forwards the account and list state to reload.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal suspend fun reloadExternalAccounts(
    accountId: MutableState<String?>,
    externals: MutableState<List<TelexoExternalAccount>>,
) {
    reload(accountId, externals)
}
