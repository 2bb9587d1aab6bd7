/*
 * Shared in-memory state between push handling and the UI: a pending route and which contact is
 * visibly open.
 */
package com.velnerio.telexo.push

import kotlinx.coroutines.flow.MutableStateFlow

object PushRouter {
    data class Route(val kind: String, val contact: String?)

    val pending = MutableStateFlow<Route?>(null)
    @Volatile var openContact: String? = null
    @Volatile var appVisible: Boolean = false
        /**
         * Only setAppVisible can change it. Volatile makes writes visible to the messaging service
         * thread.
         */
        private set

    fun setAppVisible(visible: Boolean) { appVisible = visible }
}
