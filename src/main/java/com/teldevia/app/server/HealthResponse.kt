package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Unauthenticated health check; the sender page reads deviceName from it.
 */
@Serializable
data class HealthResponse(
    val status: String,
    val app: String,
    val version: String,
    val time: Long,
    val deviceName: String
)
