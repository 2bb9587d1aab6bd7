/*
 * Checks that AvatarLoader caches a lookup that found nothing: after an upload the same address
 * still loads null until evict drops the cached miss, and the next load then fetches the new
 * image.
 */
package com.velnerio.telexo.ui.components

import android.graphics.Bitmap
import com.velnerio.telexo.AppTest
import com.velnerio.telexo.mail.MailApi
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AvatarLoaderTest : AppTest() {
    @Test fun aMissIsCachedUntilEvicted() = runBlocking {
        val zoe = seed("zoe")
        signIn(zoe)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Clears anything cached for this address before the first load.
        AvatarLoader.evict(zoe.address)
        assertNull(AvatarLoader.load(zoe.address))
        MailApi.uploadAvatar(zoe.accountId, Base64.getEncoder().encodeToString(png.toByteArray()))
        assertNull(AvatarLoader.load(zoe.address))
        AvatarLoader.evict(zoe.address)
        assertNotNull(AvatarLoader.load(zoe.address))
        AvatarLoader.evict(zoe.address)
    }
}
