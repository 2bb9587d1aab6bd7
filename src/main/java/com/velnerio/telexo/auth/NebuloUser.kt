package com.velnerio.telexo.auth

/** Utilisateur de la session, lu dans le JWT ; name peut manquer. */
data class NebuloUser(val email: String, val name: String?, val plan: String)
