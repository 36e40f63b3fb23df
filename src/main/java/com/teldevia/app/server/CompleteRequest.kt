/*
 * Serializable request carrying a required size and a sha256 string that is null when absent.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

@Serializable
data class CompleteRequest(val size: Long, val sha256: String? = null)
