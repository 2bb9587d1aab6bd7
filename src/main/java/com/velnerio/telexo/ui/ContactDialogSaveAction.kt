package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

/**
 * onClick handler for the save button in ContactDialog.
 *
 * Passes the current email, name, company and note values to `onSave`.
 */
class ContactDialogSaveAction(
    private val onSave: (String, String, String, String) -> Unit,
    private val emailState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val companyState: MutableState<String>,
    private val noteState: MutableState<String>
) : () -> Unit {
    /**
     * The states are read at click time, so the latest field values are saved, passed in the order
     * onSave expects.
     */
    override fun invoke() {
        onSave(
            emailState.value,
            nameState.value,
            companyState.value,
            noteState.value
        )
    }
}
