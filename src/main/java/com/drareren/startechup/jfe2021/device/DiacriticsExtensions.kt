package com.drareren.startechup.jfe2021.device

/** The extension form of [DiacriticsKt.stripDiacritics], as the Kotlin callers write it. */
fun String.stripDiacritics(): String = DiacriticsKt.stripDiacritics(this)
