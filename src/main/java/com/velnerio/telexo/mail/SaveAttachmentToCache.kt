/*
 * Writes decrypted attachment bytes into cache/mail-att and returns the file.
 */
package com.velnerio.telexo.mail

import android.content.Context

import java.io.File

internal fun saveAttachmentToCache(
    context: Context,
    att: TelexoAttachment,
    decryptedBytes: ByteArray,
): File {
    val cacheDir = File(context.cacheDir, "mail-att").apply { mkdirs() }
    // Only the last path segment of the filename is used, so a/b.pdf is saved as b.pdf.
    val out = File(cacheDir, File(att.filename).name)
    out.writeBytes(decryptedBytes)
    return out
}
