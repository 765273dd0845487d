/*
 * Fixed in code; nothing here reads it from storage or the server.
 */
package com.drareren.startechup.jfe2021.device

/** How the app is set up: users may sign in, or go on without an account. */
object AppConfig {
    val loginRequirement = RequirementLevel.OPTIONAL
}
