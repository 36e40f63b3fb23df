/*
 * Defines navigation route strings: plain constants for fixed screens, and for each file screen a
 * {fileId} template plus a builder.
 */
package com.teldevia.app.ui

object Routes {
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val FILES = "files"
    const val TASKS = "tasks"
    const val SETTINGS = "settings"

    const val FILE_DETAIL = "file/{fileId}"
    /**
     * Fills the template's slot, so fileDetail("42") returns "file/42".
     */
    fun fileDetail(fileId: String) = "file/$fileId"

    const val PREVIEW = "preview/{fileId}"
    fun preview(fileId: String) = "preview/$fileId"

    const val INSTALL = "install/{fileId}"
    fun install(fileId: String) = "install/$fileId"

    const val DIAGNOSE = "diagnose"
}
