/*
 * Lists eleven transfer states, spanning upload, verification, installation, failure and
 * cancellation.
 */
package com.teldevia.app.transfer

enum class TransferStatus {
    CREATED, WAITING_APPROVAL, UPLOADING, PAUSED,
    VERIFYING, COMPLETED, INSTALLING, INSTALLED,
    INSTALL_FAILED, FAILED, CANCELED,
}
