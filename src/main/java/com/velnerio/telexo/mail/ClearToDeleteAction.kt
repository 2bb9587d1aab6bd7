/*
 * Callback that clears the account marked for deletion, setting that shared state back to null.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal class ClearToDeleteAction(private val toDelete: MutableState<TelexoExternalAccount?>) : () -> Unit {
    override fun invoke() {
        toDelete.value = null
    }
}
