/*
 * Turns a picked image into a single-line Base64 JPEG string by reading every byte from the
 * content resolver, decoding it into a bitmap, shrinking it if needed, and compressing it at
 * quality 85.
 */
package com.velnerio.telexo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Décode, redimensionne (max ~512 px) et encode en JPEG Base64. */
internal fun encodeProfilePhoto(context: Context, uri: Uri): String {
    // A null stream or undecodable bytes throw IllegalStateException with the given message.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Image illisible")
    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Format non reconnu")
    val maxSide = 512f
    // A 2048×1024 image gives a ratio of 0.25 and becomes 512×256, while smaller images keep a
    // ratio of 1 and are not rescaled.
    val ratio = minOf(1f, maxSide / maxOf(bmp.width, bmp.height))
    if (ratio < 1f) {
        bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * ratio).toInt(), (bmp.height * ratio).toInt(), true)
    }
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
