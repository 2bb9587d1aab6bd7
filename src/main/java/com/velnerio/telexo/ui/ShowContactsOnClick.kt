/*
 * Click callback that sets the shared flag for showing contacts to true.
 */
package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

internal class ShowContactsOnClick(private val showContacts: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showContacts.value = true
    }
}
