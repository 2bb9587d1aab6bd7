/*
 * Click callback that sets the shared flag for showing the external view to true.
 */
package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

internal class ShowExternalOnClick(private val showExternal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showExternal.value = true
    }
}
