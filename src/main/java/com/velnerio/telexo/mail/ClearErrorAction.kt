/*
 * Callback that resets the shared error state to null when invoked.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal class ClearErrorAction(private val error: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        error.value = null
    }
}
