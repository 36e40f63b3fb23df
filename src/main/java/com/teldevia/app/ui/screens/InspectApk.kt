package com.teldevia.app.ui.screens

import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.files.ApkInspector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Inspects the received APK on the IO dispatcher, off the main thread.
suspend fun inspectApk(
    apkInspector: ApkInspector,
    f: ReceivedFileEntity
): com.teldevia.app.files.ApkInspector.InspectResult = withContext(Dispatchers.IO) {
    // The path is read from the stored entity as is, so a file removed or moved since it was
    // recorded is left to the inspector to handle.
    apkInspector.inspect(java.io.File(f.path))
}
