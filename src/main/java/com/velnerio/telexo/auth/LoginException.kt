package com.velnerio.telexo.auth

import java.io.IOException

/** Raised when a login attempt fails. */
class LoginException(message: String) : IOException(message)
