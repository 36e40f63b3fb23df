/*
 * Publishes a view, replacing any entry with the same taskId and re-sorting by createdAt, newest
 * first.
 */
package com.teldevia.app.transfer

private fun TransferEngine.publish(view: TransferState) {
    // Newest transfers first
    _states.tryEmit(
        (_states.value.filterNot { it.taskId == view.taskId } + view)
            .sortedByDescending { it.createdAt },
    )
}
