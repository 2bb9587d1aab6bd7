// Start command (host side, not part of the app; it replaces launching the app on a device against
// the real servers): starts the stand-in with one seeded user and mail account, installs the
// keystore stand-in, points the app at the stand-in, launches MainActivity under Robolectric and
// prints the text of the Compose semantics tree it shows. It does not log in. Its name matches no
// surefire test pattern, so it only runs when named:
//   mvn -B test -Dtest=TelexoStart -Dsurefire.failIfNoSpecifiedTests=false
package com.velnerio.telexo.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import com.velnerio.telexo.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * composeRoot searches the decor view depth-first for the first ViewRootForTest, and dump prints
 * only the nodes that carry a key in SHOWN, listing unit-valued keys by name alone. Children of a
 * node that is not printed keep their parent's indent, and the finally block clears telexo.backend
 * even when the launch fails.
 */
@RunWith(RobolectricTestRunner::class)
class TelexoStart {
    @Test
    fun start() {
        TelexoStandIn().use { server ->
            val email = "camille@nebulo.example"
            val password = "telexo-demo-2026"
            val key = server.createUser("Camille Martin", email, password)
            server.createMailAccount(email, "camille@chat.example", key)
            println("Stand-in : ${server.origin}")
            println("Connexion : $email / $password (adresse camille@chat.example)")
            FakeAndroidKeyStore.install()
            System.setProperty("telexo.backend", server.origin)
            try {
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
                val root = composeRoot(activity.window.decorView) ?: error("Aucune vue Compose à l'écran")
                println("── Écran affiché ──")
                print(buildString { dump(root.semanticsOwner.rootSemanticsNode, 0) })
            } finally {
                System.clearProperty("telexo.backend")
            }
        }
    }

    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun StringBuilder.dump(node: SemanticsNode, depth: Int) {
        val shown = node.config.filter { it.key.name in SHOWN }.map { (k, v) -> if (v == Unit) k.name else "${k.name}=$v" }
        if (shown.isNotEmpty()) append("  ".repeat(depth)).append(shown.joinToString(", ")).append('\n')
        node.children.forEach { dump(it, if (shown.isEmpty()) depth else depth + 1) }
    }

    private companion object {
        val SHOWN = setOf("Text", "EditableText", "ContentDescription", "Role", "Password", "StateDescription", "Heading")
    }
}
