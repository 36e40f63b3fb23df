/*
 * On process start, initializes the service locator, then launches a coroutine in the app scope
 * that recovers leftover session state before starting the receiver.
 */
package com.teldevia.app

import android.app.Application
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.util.AppLog
import kotlinx.coroutines.launch

class TvDropApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        // 启动时恢复残留会话状态。
        ServiceLocator.appScope.launch {
            ServiceLocator.engine.recover()
            // 自动启动接收服务；失败只记日志，不影响应用启动。
            runCatching { ServiceLocator.receiver.startReceiving() }
                .onFailure { AppLog.e("App", "自动启动接收服务失败", it) }
        }
    }
}
