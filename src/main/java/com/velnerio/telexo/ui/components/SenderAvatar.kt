/*
 * Draws a circular sender avatar from a raw sender string. The string is first normalized to a
 * lowercase bare address, and that address keys an asynchronous image load. Until an image
 * arrives, or when none is found, a colored circle with one or two initials is shown instead. The
 * fallback color is picked from the address hash, so the same address always gets the same color.
 */
package com.velnerio.telexo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.ui.theme.NebGray1

private val AVATAR_COLORS = listOf(
    Color(0xFF5E5CE6), Color(0xFF0A84FF), Color(0xFF30B0C7), Color(0xFF34C759),
    Color(0xFFFF9F0A), Color(0xFFFF6482), Color(0xFFBF5AF2), Color(0xFFAC8E68),
)

/** 把 "Name <a@b>" / "a@b" 归一成小写裸邮箱。 */
fun mailAddrOf(raw: String?): String {
    var r = raw ?: ""
    Regex("<([^>]+)>").find(r)?.groupValues?.get(1)?.let { r = it }
    return r.trim().lowercase()
}

private fun initialsOf(addr: String): String {
    // Initials come from the local part split on dots, underscores and hyphens: "john.doe@x" gives
    // "JD" and "ann@x" gives "A".
    val parts = addr.substringBefore('@').split('.', '_', '-').filter { it.isNotEmpty() }
    val a = parts.getOrNull(0)?.firstOrNull() ?: ' '
    val b = parts.getOrNull(1)?.firstOrNull() ?: ' '
    val s = "$a$b".trim().uppercase()
    // When no piece yields a letter (e.g. "@x"), it falls back to the first character of the whole
    // address, or "?" if the address is empty.
    return s.ifEmpty { addr.take(1).uppercase().ifEmpty { "?" } }
}

/** 发件人头像：地址含 '@' 时按邮箱加载头像图并裁成圆形；
 *  加载中 / 无图时退回首字母彩色圆。*/
@Composable
fun SenderAvatar(
    raw: String?,
    size: Dp = 40.dp,
    fontSize: TextUnit = 15.sp,
) {
    val addr = mailAddrOf(raw)
    // Because the state is keyed on addr, a changed address resets it to null and restarts the
    // load. Addresses without '@' are never loaded.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, key1 = addr) {
        value = if (addr.contains('@')) AvatarLoader.load(addr) else null
    }
    if (bitmap != null) {
        // 底盘用不透明的主题色，垫在图片透明区域之下。
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(NebGray1),
        ) {
            Image(
                bitmap = bitmap!!,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
            )
        }
    } else {
        // Masking off the sign bit keeps the index non-negative even when hashCode is negative.
        val color = AVATAR_COLORS[(addr.hashCode() and Int.MAX_VALUE) % AVATAR_COLORS.size]
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initialsOf(addr),
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
