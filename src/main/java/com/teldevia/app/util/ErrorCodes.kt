/*
 * Maps short string error codes to user-facing messages, with the codes grouped by area: network,
 * transfer, file, service, storage, opening, APK and pairing or session. Callers keep a code
 * constant and turn it into display text through message(), which is a single string-matching
 * lookup with a fallback for anything unrecognised.
 */
package com.teldevia.app.util

/**
 * Error codes and their user-facing Chinese messages.
 */
object ErrorCodes {
    // 网络
    const val NET_NO_LAN = "E-NET-001"
    const val NET_UNREACHABLE = "E-NET-002"
    const val NET_IP_CHANGED = "E-NET-003"

    // 传输
    const val TR_INTERRUPTED = ""
    const val TR_HASH_MISMATCH = ""
    const val TR_TOO_LARGE = ""
    const val TR_NOT_FOUND = ""
    const val TR_BAD_STATE = ""
    const val TR_BAD_CHUNK = ""

    // 文件
    const val FILE_ILLEGAL_NAME = "E-FILE-001"

    // 服务
    const val SRV_PORT_CONFLICT = ""

    // 存储
    const val STO_NO_SPACE = ""

    // 打开
    const val OPEN_NO_APP = "E-OPEN-001"

    // APK
    const val APK_PARSE_FAILED = "E-APK-001"
    const val APK_NO_INSTALL_PERM = "E-APK-002"
    const val APK_INCOMPATIBLE = "E-APK-003"
    const val APK_USER_CANCEL = "E-APK-004"

    // Pair / session
    const val PAIR_EXPIRED = "E-PAIR-001"
    /**
     * The pairing group's prefix also covers SESSION_INVALID, so session failures are reported
     * under the same family as pairing failures.
     */
    const val PAIR_REJECTED = "E-PAIR-002"
    const val PAIR_RATE_LIMITED = "E-PAIR-003"
    const val SESSION_INVALID = "E-PAIR-004"

    /**
     * The branches compare the given string with each constant in order and return the first
     * match. A code that matches none of them, including any unknown string, falls through to
     * else, whose text is built from the code itself.
     */
    fun message(code: String): String = when (code) {
        NET_NO_LAN -> ""
        NET_UNREACHABLE -> "无法连接电视。请确认发送端与电视在同一路由器下，并关闭访客网络隔离"
        NET_IP_CHANGED -> ""
        TR_INTERRUPTED -> "传输已中断，请重试"
        TR_HASH_MISMATCH -> "文件接收完成，但完整性校验失败，请重新发送"
        TR_TOO_LARGE -> "文件超过单文件大小限制"
        TR_NOT_FOUND -> "传输任务不存在"
        TR_BAD_STATE -> "任务当前状态不允许该操作"
        TR_BAD_CHUNK -> ""
        FILE_ILLEGAL_NAME -> "文件名包含非法字符，已自动清洗"
        SRV_PORT_CONFLICT -> "服务端口被占用"
        STO_NO_SPACE -> "电视可用空间不足"
        OPEN_NO_APP -> "电视未安装可打开此格式的应用"
        APK_PARSE_FAILED -> ""
        APK_NO_INSTALL_PERM -> "请先允许“TV 无线快传”安装未知应用"
        APK_INCOMPATIBLE -> "此安装包需要更高版本 Android 或不支持本设备架构"
        APK_USER_CANCEL -> ""
        PAIR_EXPIRED -> "配对码或令牌已过期，请刷新后重试"
        PAIR_REJECTED -> "电视端已拒绝本次连接"
        PAIR_RATE_LIMITED -> "尝试过于频繁，请稍后再试"
        SESSION_INVALID -> "会话已失效，请重新配对"
        else -> "$code)"
    }
}
