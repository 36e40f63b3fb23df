/*
 * Serializable response body whose ok flag defaults to true when not set.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

@Serializable
data class ApiOk(val ok: Boolean = true)
