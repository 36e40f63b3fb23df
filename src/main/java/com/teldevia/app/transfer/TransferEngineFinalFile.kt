/*
 * Promotes the task's partial file under its file name and returns the resulting file.
 */
package com.teldevia.app.transfer

import java.io.File

private fun TransferEngine.finalFile(taskId: String, entry: TransferEngine.TaskEntry): File =
    storage.promoteToFinal(taskId, entry.state.fileName)
