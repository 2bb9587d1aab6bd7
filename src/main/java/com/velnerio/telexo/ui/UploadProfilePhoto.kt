/*
 * Reports its outcome through shared Compose states: avatarKey is bumped only on success, error
 * receives the failure message, and busy is cleared in every case.
 */
package com.velnerio.telexo.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velnerio.telexo.mail.MailApi
import com.velnerio.telexo.mail.TelexoAccount
import com.velnerio.telexo.ui.components.AvatarLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encode la photo, l'envoie puis invalide le cache d'avatar. */
internal suspend fun uploadProfilePhoto(
    account: TelexoAccount,
    context: Context,
    uri: Uri,
    avatarKey: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Decoding and compression run on the IO dispatcher, not on the caller's dispatcher.
        val base64 = withContext(Dispatchers.IO) { encodeProfilePhoto(context, uri) }
        MailApi.uploadAvatar(account.id, base64)
        AvatarLoader.evict(account.email)
        // This runs after eviction, so the key changes only once the cached image for this email
        // is gone.
        avatarKey.value++
    } catch (e: Exception) {
        error.value = e.message ?: "Échec de l'envoi"
    } finally {
        busy.value = false
    }
}
