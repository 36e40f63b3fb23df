/*
 * Recovery cleanup delegates entirely to storage.cleanAllPartials, with no per-task filtering.
 */
package com.teldevia.app.transfer

fun TransferEngine.recoverCleanup() {
    storage.cleanAllPartials()
}
