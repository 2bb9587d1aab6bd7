/*
 * Callback that deletes one external account: it clears the pending selection immediately, then in
 * the given scope calls the mail API and reloads.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteExternalAction(
    private val scope: CoroutineScope,
    private val toDelete: MutableState<TelexoExternalAccount?>,
    private val ext: TelexoExternalAccount,
    private val error: MutableState<String?>,
    private val accountId: MutableState<String?>,
    private val externals: MutableState<List<TelexoExternalAccount>>,
) : () -> Unit {
    override fun invoke() {
        toDelete.value = null
        scope.launch {
            // A failed delete only records its message as error text; the reload below still runs.
            try { MailApi.deleteExternal(ext.id) } catch (e: Exception) { error.value = e.message }
            reload(accountId, externals)
        }
    }
}
