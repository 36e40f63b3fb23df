/*
 * Serializable pairing payload; all three fields may be omitted and then default to null.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val token: String? = null,
    val code: String? = null,
    val senderName: String? = null
)
