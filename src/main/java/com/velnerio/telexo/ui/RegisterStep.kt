package com.velnerio.telexo.ui

/** The three stations of the registration flow. */
internal enum class RegisterStep { FORM, VERIFY, RECOVERY }
