package com.velnerio.telexo.ui

import android.content.Context
import android.content.SharedPreferences

/** Préférences simples de l'app (profil en cache, option de verrouillage). */
internal fun Context.prefs(): SharedPreferences = getSharedPreferences("telexo", Context.MODE_PRIVATE)
