/*
 * Holds fixed composable content for the home screen as lambdas built once inside an object, so
 * every caller and every recomposition receives the same instance. Those with a LazyItemScope
 * receiver can be passed as item content of a lazy list.
 */
package com.velnerio.telexo.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.telexo.ui.theme.NebTextSecondary

/**
 * Composable lambdas of HomeScreen that capture nothing, kept as shared instances.
 */
internal object HomeScreenSingletons {

    /**
     * Has no receiver, so it can be used outside a lazy list; "Actualiser" is the icon's content
     * description.
     */
    internal val refreshIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.Refresh, "Actualiser",
            tint = NebTextSecondary
        )
    }

    /**
     * Each title item shows only its fixed heading.
     */
    internal val unreadTelexTitle: @Composable LazyItemScope.() -> Unit = @Composable { SectionTitle("Telex non lus") }

    internal val noTelexRow: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyRow("Aucun telex en attente")
    }

    internal val mailboxesTitle: @Composable LazyItemScope.() -> Unit = @Composable { SectionTitle("Boîtes aux lettres") }

    internal val unreadMailsTitle: @Composable LazyItemScope.() -> Unit = @Composable { SectionTitle("Mails non lus") }

    /**
     * Adds 24 dp of empty height as a list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable { Spacer(Modifier.height(24.dp)) }
}
