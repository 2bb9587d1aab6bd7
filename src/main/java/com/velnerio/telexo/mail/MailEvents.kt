package com.velnerio.telexo.mail

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Signal global (in-process) "la boîte / les dossiers ont changé".
 */
object MailEvents {
    /**
     * With one slot dropping the oldest, tryEmit never fails and bursts collapse into one pending
     * signal.
     */
    private val _changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changed: SharedFlow<Unit> = _changed

    fun signal() {
        _changed.tryEmit(Unit)
    }
}
