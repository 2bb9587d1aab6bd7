/*
 * Callback that runs the given close action first, then locks the app.
 */
package com.velnerio.telexo.ui

internal class LockAndClose(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClose(); AppLock.lock()
    }
}
