/*
 * Callback that sets the shared adding flag to true when invoked.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

internal class OpenAddingAction(private val adding: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        adding.value = true
    }
}
