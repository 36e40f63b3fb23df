package com.teldevia.app.ui.screens

import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.install.ApkInstaller
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits the received APK for installation on the IO dispatcher. */
internal suspend fun installFileOnIo(apkInstaller: ApkInstaller, f: ReceivedFileEntity) =
    withContext(Dispatchers.IO) { apkInstaller.submitInstall(File(f.path), f.fileId) }
