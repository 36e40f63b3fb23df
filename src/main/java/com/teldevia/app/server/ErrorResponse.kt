package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Error body of every failed API call: {"error":{"code":...,"message":...}}.
 */
@Serializable
data class ErrorResponse(val error: ErrorBody) {
    @Serializable
    data class ErrorBody(val code: String, val message: String)
}
