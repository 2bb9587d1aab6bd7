/*
 * Switch handler that copies the new checked value into the UI state and passes it, with the
 * context, to AppLock.setEnabled.
 */
package com.velnerio.telexo.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LockSwitchChanged(
    private val context: Context,
    private val lockEnabled: MutableState<Boolean>,
) :
    (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        lockEnabled.value = checked; AppLock.setEnabled(context, checked)
    }
}
