/*
 * Keeps device settings in a private SharedPreferences file. The device name and receive mode are
 * also mirrored into StateFlows: their setters write preferences with apply() and then update the
 * flow, so observers see changes. The remaining settings are getters that read preferences on each
 * access, so they are not observable and only reflect changes on the next read.
 */
package com.teldevia.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备配置 + 持久化偏好。SharedPreferences 实现。
 * 端口默认 [DEFAULT_PORT]；可通过 [setPort] 修改。
 */
class DeviceConfigStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("device_config", Context.MODE_PRIVATE)

    private val _deviceName = MutableStateFlow(prefs.getString(KEY_DEVICE_NAME, null) ?: defaultDeviceName())
    val deviceName: StateFlow<String> = _deviceName

    private val _receiveMode = MutableStateFlow(
        runCatching { ReceiveMode.valueOf(prefs.getString(KEY_RECEIVE_MODE, null) ?: "") }
            .getOrDefault(ReceiveMode.CONFIRM_EACH)
    )
    val receiveMode: StateFlow<ReceiveMode> = _receiveMode

    val port: Int get() = prefs.getInt(KEY_PORT, DEFAULT_PORT)
    val maxConcurrent: Int get() = prefs.getInt(KEY_MAX_CONCURRENT, 2)
    val maxFileSize: Long get() = prefs.getLong(KEY_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE)
    val onboardingDone: Boolean get() = prefs.getBoolean(KEY_ONBOARDING, false)

    fun setDeviceName(name: String) {
        // The input is trimmed and then cut to 40 characters, and a blank result becomes the
        // default, so "   " is stored as "Android TV".
        val n = name.trim().take(40).ifBlank { defaultDeviceName() }
        prefs.edit().putString(KEY_DEVICE_NAME, n).apply()
        _deviceName.value = n
    }

    fun setPort(port: Int) { prefs.edit().putInt(KEY_PORT, port).apply() }

    fun setReceiveMode(mode: ReceiveMode) {
        prefs.edit().putString(KEY_RECEIVE_MODE, mode.name).apply()
        _receiveMode.value = mode
    }

    /**
     * This is one-way: nothing in this class clears the flag.
     */
    fun setOnboardingDone() { prefs.edit().putBoolean(KEY_ONBOARDING, true).apply() }

    // 文件列表上次打开的时间戳。
    val lastFilesViewAt: Long get() = prefs.getLong(KEY_LAST_FILES_VIEW, 0L)
    fun setLastFilesViewAt(value: Long) { prefs.edit().putLong(KEY_LAST_FILES_VIEW, value).apply() }

    private fun defaultDeviceName(): String = "Android TV"

    companion object {
        const val DEFAULT_PORT = 52100
        const val DEFAULT_MAX_FILE_SIZE = 0L

        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_PORT = "port"
        private const val KEY_RECEIVE_MODE = "receive_mode"
        private const val KEY_MAX_CONCURRENT = "max_concurrent"
        private const val KEY_MAX_FILE_SIZE = "max_file_size"
        private const val KEY_ONBOARDING = "onboarding_done"
        private const val KEY_LAST_FILES_VIEW = "last_files_view"
    }
}
