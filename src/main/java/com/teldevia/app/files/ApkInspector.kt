package com.teldevia.app.files

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * 安装前解析 APK：包名、版本、SDK、签名摘要，以及与已安装版本的关系。
 */
class ApkInspector(private val context: Context) {

    data class ApkInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val minSdk: Int,
        val targetSdk: Int,
        val sizeBytes: Long,
        val signerDigest: String?,
        val versionRelation: String,
        val icon: Drawable?,
        val nativeAbis: Set<String>,
    )

    sealed class InspectResult {
        data class Ok(val info: ApkInfo) : InspectResult()
        data class Broken(val reason: String) : InspectResult()
        data class SplitPackage(val reason: String) : InspectResult()
    }

    fun inspect(file: File): InspectResult {
        if (!file.isFile) return InspectResult.Broken("文件不存在")
        val pm = context.packageManager
        val path = file.absolutePath
        // 未签名的包带签名标志解析会失败，此时退回不取签名。
        val pi = runCatching { pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES) }.getOrNull()
            ?: runCatching { pm.getPackageArchiveInfo(path, 0) }.getOrNull()
            ?: return InspectResult.Broken("无法解析安装包")
        if (!pi.splitNames.isNullOrEmpty()) {
            return InspectResult.SplitPackage("拆分安装包（${pi.splitNames.joinToString()}），需与基础包一起安装")
        }
        val ai = pi.applicationInfo
        ai?.sourceDir = path
        ai?.publicSourceDir = path
        val installed = runCatching { pm.getPackageInfo(pi.packageName, 0) }.getOrNull()
        val versionCode = pi.longVersionCode
        return InspectResult.Ok(
            ApkInfo(
                appName = runCatching { ai?.loadLabel(pm)?.toString() }.getOrNull() ?: file.nameWithoutExtension,
                packageName = pi.packageName,
                versionName = pi.versionName ?: "-",
                versionCode = versionCode,
                minSdk = ai?.minSdkVersion ?: 0,
                targetSdk = ai?.targetSdkVersion ?: 0,
                sizeBytes = file.length(),
                signerDigest = signerDigest(pi),
                versionRelation = when {
                    installed == null -> "全新安装"
                    installed.longVersionCode < versionCode -> "升级（已安装 ${installed.versionName}）"
                    installed.longVersionCode == versionCode -> "相同版本（覆盖安装）"
                    else -> "降级（已安装 ${installed.versionName}）"
                },
                icon = runCatching { ai?.loadIcon(pm) }.getOrNull(),
                nativeAbis = runCatching {
                    ZipFile(file).use { zip ->
                        zip.entries().toList().map { it.name }
                            .filter { it.startsWith("lib/") && it.count { c -> c == '/' } >= 2 }
                            .map { it.split('/')[1] }.toSet()
                    }
                }.getOrDefault(emptySet()),
            ),
        )
    }

    /** 返回本机无法安装该包的原因；可安装时返回 null。 */
    fun compatibilityBlocker(info: ApkInfo): String? = when {
        info.minSdk > Build.VERSION.SDK_INT ->
            "此安装包需要 Android API ${info.minSdk} 及以上，本机为 API ${Build.VERSION.SDK_INT}"
        info.nativeAbis.isNotEmpty() && Build.SUPPORTED_ABIS.none { it in info.nativeAbis } ->
            "此安装包仅支持 ${info.nativeAbis.joinToString()} 架构，本机为 ${Build.SUPPORTED_ABIS.joinToString()}"
        else -> null
    }

    private fun signerDigest(pi: PackageInfo): String? {
        val cert = pi.signingInfo?.apkContentsSigners?.firstOrNull() ?: return null
        return MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
            .joinToString(":") { "%02X".format(it) }
    }
}
