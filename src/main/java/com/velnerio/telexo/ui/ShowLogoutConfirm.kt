/*
 * Click callback that opens the logout confirmation by setting its shared flag to true.
 */
package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

internal class ShowLogoutConfirm(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = true
    }
}
