package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

/**
 * onValueChange handler for the name field in ContactDialog.
 */
class ContactDialogNameChanged(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored exactly as typed, without the trimming the email gets.
        nameState.value = value
    }
}
