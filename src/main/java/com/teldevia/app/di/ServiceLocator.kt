package com.teldevia.app.di

import android.content.Context
import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.files.ApkInspector
import com.teldevia.app.files.FileInspector
import com.teldevia.app.files.FileOpener
import com.teldevia.app.install.ApkInstaller
import com.teldevia.app.pairing.PairingManager
import com.teldevia.app.server.HttpServerManager
import com.teldevia.app.server.ReceiverCoordinator
import com.teldevia.app.storage.StorageRepository
import com.teldevia.app.transfer.TransferEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 全局依赖容器：首次 init 时创建并连接各组件，重复调用无副作用。
 */
object ServiceLocator {
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    lateinit var config: DeviceConfigStore; private set
    lateinit var db: AppDatabase; private set
    lateinit var pairing: PairingManager; private set
    lateinit var storage: StorageRepository; private set
    lateinit var engine: TransferEngine; private set
    lateinit var httpServer: HttpServerManager; private set
    lateinit var receiver: ReceiverCoordinator; private set
    lateinit var fileOpener: FileOpener; private set
    lateinit var apkInspector: ApkInspector; private set
    lateinit var apkInstaller: ApkInstaller; private set

    @Volatile private var initialized = false

    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        val app = context.applicationContext
        config = DeviceConfigStore(app)
        db = AppDatabase.get(app)
        pairing = PairingManager(config, appScope)
        storage = StorageRepository(app)
        engine = TransferEngine(app, db, config, storage, FileInspector, pairing, appScope)
        httpServer = HttpServerManager(app, config, pairing, engine, storage, db, appScope) {
            receiver.lanIp.value.orEmpty()
        }
        receiver = ReceiverCoordinator(app, config, pairing, engine, httpServer, storage, appScope)
        fileOpener = FileOpener(app)
        apkInspector = ApkInspector(app)
        apkInstaller = ApkInstaller(app)
        // 新设备顶掉旧会话：通知旧页面并取消旧会话的进行中任务。
        pairing.evictionListener = { old ->
            httpServer.notifySessionEvicted(old.sessionId)
            appScope.launch { engine.cancelTasksOfSession(old.sessionId) }
        }
        initialized = true
    }
}
