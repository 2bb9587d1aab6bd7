/*
 * Logout handler that closes the confirmation, removes the saved profile from preferences, clears
 * the in-memory profile, contacts and app lock, then launches push unregistration and session
 * logout.
 */
package com.velnerio.telexo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnerio.telexo.shared.ContactsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val confirmLogout: MutableState<Boolean>,
    private val me: MutableState<MeProfile?>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        context.prefs().edit().remove("nebulo_me").apply()
        me.value = null
        ContactsStore.clear()
        AppLock.unlock()
        // This is launched rather than awaited, so invoke returns with local state already cleared
        // while unregisterAndLogout may still be running.
        scope.launch { unregisterAndLogout() }
    }
}
