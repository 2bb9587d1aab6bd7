/*
 * Click callback that hides the logout confirmation by setting its shared flag to false.
 */
package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

internal class DismissLogoutDialog(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
