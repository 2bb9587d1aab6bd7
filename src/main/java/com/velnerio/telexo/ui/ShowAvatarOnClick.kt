/*
 * Click callback that sets the shared flag for showing the avatar to true.
 */
package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

internal class ShowAvatarOnClick(private val showAvatar: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAvatar.value = true
    }
}
