/*
 * Serializable account with id, email, and unread counts that default to zero.
 */
package com.velnerio.telexo.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeAccount(
    val id: String,
    val email: String,
    val unread_mail: Int = 0,
    val unread_telex: Int = 0
)
