package com.velnerio.telexo.ui

import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.push.PushManager

/** Désenregistre le push, puis déconnecte. */
internal suspend fun unregisterAndLogout() {
    // If unregister throws, SessionStore.logout() is never reached.
    PushManager.unregister()
    SessionStore.logout()
}
