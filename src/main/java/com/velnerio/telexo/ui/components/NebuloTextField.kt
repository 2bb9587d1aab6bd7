/*
 * Wraps Material3 OutlinedTextField as a single-line, full-width field with the theme's small
 * shape, a NebGray1 background in both focus states, and a border going from NebGray2 to NebBlue
 * on focus. The caller owns the state: the field shows exactly value and reports edits through
 * onValueChange. isSecret masks only what is drawn, so the callback still receives the real
 * characters.
 */
package com.velnerio.telexo.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebGray2
import com.velnerio.telexo.ui.theme.NebTextTertiary

/** Champ de saisie sur une ligne, fond gris sombre ; `isSecret` masque la saisie. */
@Composable
fun NebuloTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isSecret: Boolean = false,
) {
    // fillMaxWidth is chained after the caller's modifier, so the field always takes the full
    // width left over by the caller's own modifiers.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = NebTextTertiary) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (isSecret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = MaterialTheme.shapes.small,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = NebGray1,
            unfocusedContainerColor = NebGray1,
            focusedBorderColor = NebBlue,
            unfocusedBorderColor = NebGray2,
        ),
    )
}
