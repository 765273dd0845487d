/*
 * Passes stored settings to screens through the repository's settings loader.
 */
package com.drareren.startechup.jfe2021.settings

import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.repository.local.model.Settings

/** Hands the app's settings (colours, images, footer) to the screens that dress themselves in them. */
class ThemeManager private constructor(private val repo: MusicRepository) {

    /** Calls [callback] each time the repository's settings loader delivers settings. */
    fun observe(callback: (Settings) -> Unit) = repo.fetchSettings { it.data?.let(callback) }

    companion object {
        /**
         * Instances come only from this factory, one for each repository passed in.
         */
        fun create(repo: MusicRepository) = ThemeManager(repo)
    }
}
