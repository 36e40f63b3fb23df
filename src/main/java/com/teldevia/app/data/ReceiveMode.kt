package com.teldevia.app.data

/**
 * 接收模式：
 *   - [CONFIRM_EACH]：每次传输需手动确认（默认）
 *   - [AUTO_ACCEPT_ALL]：自动接收所有传输
 */
enum class ReceiveMode { CONFIRM_EACH, AUTO_ACCEPT_ALL }
