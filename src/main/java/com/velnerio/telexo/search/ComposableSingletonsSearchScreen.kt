package com.velnerio.telexo.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebTextSecondary

/**
 * Lambdas that capture no state, each created once here so every recomposition reuses the same
 * instance instead of building a new one.
 */
object ComposableSingletonsSearchScreen {

    // Back arrow icon of the search bar.
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Retour",
            tint = NebTextSecondary,
        )
    }

    // Header above the telex results.
    internal val telexTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("Telex")
    }

    // Header above the mail results.
    internal val mailsTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("Mails")
    }
}
