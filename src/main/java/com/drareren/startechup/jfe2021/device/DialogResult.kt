package com.drareren.startechup.jfe2021.device

/** The button a dialog was closed with. */
enum class DialogResult {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
