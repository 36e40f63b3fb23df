package com.teldevia.app.ui.screens

import android.graphics.drawable.Drawable

/** UI state describing an inspected APK. */
internal data class InspectUi(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val targetSdk: Int,
    val size: Long,
    val signerDigest: String?,
    val relation: String,
    val icon: Drawable?,
    val blocker: String?,
    val brokenReason: String?,
    val degraded: String? = null,
)
