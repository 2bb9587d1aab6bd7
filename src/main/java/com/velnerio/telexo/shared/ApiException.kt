/*
 * Error type raised by Api when the server answers with a non-2xx status.
 */
package com.velnerio.telexo.shared

import java.io.IOException

/**
 * Pairs the HTTP status code with the message, as an IOException subtype.
 */
class ApiException(val code: Int, message: String) : IOException(message)
