/*
 * Forwards the entry to verify and returns its error result, possibly null.
 */
package com.teldevia.app.transfer

private suspend fun TransferEngine.result(entry: TransferEngine.TaskEntry): TransferEngine.CreateResult.Err? =
    verify(entry)
