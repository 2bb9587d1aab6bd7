package com.velnerio.telexo.ui

import androidx.compose.runtime.MutableState

/**
 * onValueChange handler for the company field in ContactDialog.
 */
class ContactDialogCompanyChanged(
    private val companyState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored untrimmed; a blank company is hidden in the contacts row.
        companyState.value = value
    }
}
