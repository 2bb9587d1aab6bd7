/*
 * Parses folder names such as EXT:ab-1:Inbox into ab-1; other names give null.
 */
package com.velnerio.telexo.mail

const val FOLDER_ALL = "ALL"

fun extIdOfFolder(name: String?): String? =
    name?.let { EXT_RE.find(it)?.groupValues?.get(1) }

internal val EXT_RE = Regex("^EXT:([\\w-]+):")
