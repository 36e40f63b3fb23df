/*
 * Serializable pairing reply in which only status is required.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Missing optional fields decode as null through their default values.
 */
@Serializable
data class PairResponse(
    val status: String,
    val sessionRef: String? = null,
    val sessionToken: String? = null,
    val errorCode: String? = null,
    val message: String? = null
)
