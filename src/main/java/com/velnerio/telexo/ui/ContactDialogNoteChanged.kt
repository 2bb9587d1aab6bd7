package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

/**
 * onValueChange handler for the note field in ContactDialog.
 */
class ContactDialogNoteChanged(
    private val noteState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored exactly as typed, including any surrounding whitespace.
        noteState.value = value
    }
}
