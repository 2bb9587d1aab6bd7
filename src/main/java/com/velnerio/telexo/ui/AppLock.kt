/*
 * Stores the lock option in the app preferences and the locked flag in a StateFlow that starts
 * false with each new process. lockIfEnabled sets the flag only when the option is on, while lock
 * and unlock set it directly, and collectors of locked receive each new value.
 */
package com.velnerio.telexo.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Verrouillage de session. L'option (réglages) est conservée dans les préférences de l'app ;
 * l'état verrouillé vit en mémoire et décide, dans MainActivity, d'afficher UnlockScreen.
 */
object AppLock {
    private const val KEY = "app_lock_enabled"

    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked

    fun isEnabled(context: Context): Boolean = context.prefs().getBoolean(KEY, false)

    fun setEnabled(context: Context, on: Boolean) {
        context.prefs().edit().putBoolean(KEY, on).apply()
    }

    /** Au démarrage et au passage en arrière-plan : verrouille si l'utilisateur l'a activé. */
    fun lockIfEnabled(context: Context) {
        if (isEnabled(context)) lock()
    }

    fun lock() { _locked.value = true }

    fun unlock() { _locked.value = false }
}
