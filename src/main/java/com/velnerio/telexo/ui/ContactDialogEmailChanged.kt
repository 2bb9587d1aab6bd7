package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

/**
 * onValueChange handler for the email field in ContactDialog.
 *
 * Stores the input with surrounding whitespace trimmed.
 */
class ContactDialogEmailChanged(
    private val emailState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Trimmed on every keystroke, so leading or trailing spaces never stay.
        emailState.value = value.trim()
    }
}
