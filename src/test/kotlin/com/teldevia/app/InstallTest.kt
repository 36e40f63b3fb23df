/*
 * Tests the APK install path at three levels. ApkInspector runs on a package built on the fly with
 * aapt, the install screen is reached from the file center, and the PackageInstaller session
 * reports its outcome through InstallResultReceiver. The receiver's state is a process-wide flow,
 * so reflection forces it back to Idle before and after every test. Outcomes are injected by
 * calling onReceive directly with the file's id as the session tag. The manifest receiver is first
 * unregistered so Robolectric's own commit callback cannot interfere.
 */
package com.teldevia.app

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.files.ApkInspector
import com.teldevia.app.install.InstallResultReceiver
import com.teldevia.app.install.InstallResultReceiver.Companion.InstallState
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

/** APK inspection, the install screen, and the PackageInstaller session with its result broadcast. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    // v2, as in FilesScreensTest: effects resume on the main thread, as on a device.
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Both are getters, so each use reads the application instance of the current Robolectric run.
     */
    private val context get() = ApplicationProvider.getApplicationContext<TvDropApplication>()
    private val pm get() = context.packageManager

    /**
     * Reset before as well as after each test, because an earlier test anywhere in the process may
     * have left the state non-Idle.
     */
    @Before
    fun setUp() = resetInstallState()

    @After
    fun tearDown() { resetInstallState(); TestSupport.reset() }

    /** InstallResultReceiver.state is process-wide: back to Idle. */
    @Suppress("UNCHECKED_CAST")
    private fun resetInstallState() {
        (InstallResultReceiver::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(null) as MutableStateFlow<InstallState>).value = InstallState.Idle
    }

    /** Robolectric's commit at once sends the callback without EXTRA_STATUS, read by the receiver as "未知失败":
     *  unhook the manifest receiver, so that results come only from [result]. */
    private fun grantAndMuteCommitCallback() {
        // Without this grant the screen offers authorization instead of install, as
        // withoutInstallPermissionOffersAuthorizationInsteadOfInstall checks.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        // Unregisters every receiver that Robolectric reports for the install-result action on
        // this application context.
        shadowOf(context).getReceiversForIntent(Intent(InstallResultReceiver.ACTION_INSTALL_RESULT)).forEach { context.unregisterReceiver(it) }
        // Made now: it is made lazily without a lock, and Robolectric keeps sessions per instance, so one made
        // at the same time on the submitting IO thread could be lost.
        pm.packageInstaller
    }

    /** A manifest-only package built with Debian's aapt. */
    private fun buildApk(): File {
        // Each call builds into a fresh temporary directory. The aapt binary and the framework
        // resource APK must exist at these host paths, or the exit-code assertion fails.
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            // These are the values the later assertions expect: package com.example.sample,
            // versionName 1.7, versionCode 7, minSdk 21 and targetSdk 30.
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.sample"
                android:versionCode="7" android:versionName="1.7"><uses-sdk android:minSdkVersion="21" android:targetSdkVersion="30"/>
                <application android:label="Sample"/></manifest>""")
        }
        val out = File(dir, "out.apk")
        // stderr is merged into stdout, so the tool's whole output can serve as the assertion
        // message.
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).redirectErrorStream(true).start()
        // Arguments are evaluated left to right, so all output is read before waitFor and a full
        // pipe cannot block the process. A non-zero exit fails with that output.
        assertEquals(p.inputStream.bufferedReader().readText(), 0, p.waitFor())
        return out
    }

    /**
     * Received with type APK and the package archive MIME type, stamped at the current time.
     */
    private fun receiveApk(name: String, bytes: ByteArray) =
        receiveFile(name, "APK", "application/vnd.android.package-archive", bytes, System.currentTimeMillis())

    private fun has(text: String) = compose.count(text) > 0

    /** home -> 文件中心 -> the APK -> 安装 opens the install screen; [block] runs there once it has parsed. */
    private fun onInstallScreen(name: String, block: (ActivityScenario<MainActivity>) -> Unit) = compose.onHome { scenario ->
        compose.click("文件中心"); compose.click(name); compose.await("文件详情"); compose.click("安装")
        // Parsing finishes after the screen appears. Waiting for the parsing notice to go means
        // block sees either the parsed details or the parse error.
        compose.await("安装应用"); compose.waitUntil(10_000) { !has("正在解析安装包…") }
        block(scenario)
    }

    /**
     * Read through the pm getter, so this uses the PackageInstaller that
     * grantAndMuteCommitCallback created early.
     */
    private fun sessions() = pm.packageInstaller.allSessions

    /** The screen says so, and the IO coroutine has made the [n]th session. */
    private fun awaitSubmitted(n: Int) =
        compose.waitUntil(10_000) { has("已提交系统安装器，等待确认…") && sessions().size == n }

    /**
     * Delivers an install result by calling onReceive on the test thread. The tag, status,
     * optional message and optional confirmation intent go in as extras, then Compose is left to
     * settle so the screen reflects the new state.
     */
    private fun result(tag: String, status: Int, message: String? = null, confirm: Intent? = null) {
        InstallResultReceiver().onReceive(context, Intent(InstallResultReceiver.ACTION_INSTALL_RESULT)
            .putExtra(InstallResultReceiver.EXTRA_SESSION_TAG, tag).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .apply { if (message != null) putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message) }
            .apply { if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm) })
        compose.waitForIdle()
    }

    @Test
    fun inspectorReadsBuiltApk() {
        // The cast throws, failing the test, if inspection returns anything other than Ok.
        val info = (ServiceLocator.apkInspector.inspect(buildApk()) as ApkInspector.InspectResult.Ok).info
        // Compared as one list, so a mismatch shows every field at once. 全新安装 is the relation
        // expected for a package this device does not have.
        assertEquals(listOf("com.example.sample", "1.7", 7L, 21, 30, "全新安装"),
            listOf(info.packageName, info.versionName, info.versionCode, info.minSdk, info.targetSdk, info.versionRelation))
        // null means no compatibility blocker is reported for this package.
        assertNull(ServiceLocator.apkInspector.compatibilityBlocker(info))
    }

    @Test
    fun installScreenShowsPackageAndVersion() {
        receiveApk("sample.apk", buildApk().readBytes())
        onInstallScreen("sample.apk") {
            compose.onNodeWithText("com.example.sample").assertExists()
            compose.onNodeWithText("版本 1.7（7）· 全新安装").assertExists()
            compose.onNodeWithText("Android 21（API 21）").assertExists()
        }
    }

    @Test
    fun installSubmitsSessionAndShowsSuccess() {
        grantAndMuteCommitCallback()
        val f = receiveApk("sample.apk", buildApk().readBytes())
        onInstallScreen("sample.apk") {
            // This is the install screen's own 安装 button; onInstallScreen already pressed the one
            // on the detail screen.
            compose.click("安装")
            // Waits for both the UI text and the first session, since submission runs on an IO
            // coroutine.
            awaitSubmitted(1)
            // The tag is the received file's id, the key the test expects the install to be
            // tracked under.
            result(f.fileId, PackageInstaller.STATUS_SUCCESS)
            compose.await("已安装成功。")
            compose.onNodeWithText("打开应用").assertExists()
        }
    }

    @Test
    fun failureShowsMessageAndRetrySubmitsAgainWhileCancelIsNoFailure() {
        grantAndMuteCommitCallback()
        val f = receiveApk("sample.apk", buildApk().readBytes())
        onInstallScreen("sample.apk") {
            compose.click("安装")
            awaitSubmitted(1)
            // The system message is expected verbatim after the failure prefix.
            result(f.fileId, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INVALID_APK: bad")
            compose.await("安装失败：INSTALL_FAILED_INVALID_APK: bad")
            compose.click("重试")
            // Retry creates a second session rather than reusing the first, so the count goes to
            // 2.
            awaitSubmitted(2)
            // The abort status alone tells a decline, whatever the system's message says.
            result(f.fileId, PackageInstaller.STATUS_FAILURE_ABORTED, "INSTALL_FAILED_ABORTED: User rejected permissions")
            // The aborted status shows a cancel notice instead of failure text, and the action
            // becomes 再次安装.
            compose.await("已取消安装（不视为失败）")
            compose.onNodeWithText("再次安装").assertExists()
        }
    }

    @Test
    fun notAnApkGivesBrokenNoticeAndStillOffersInstall() {
        // Granted because this test expects 安装 to stay on offer even though parsing fails.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        // A seeded generator gives the same 2048 bytes on every run, and they are not a valid APK.
        receiveApk("x.apk", Random(1).nextBytes(2048))
        onInstallScreen("x.apk") {
            // The notice is matched as a substring of a longer line.
            compose.await("包信息预解析失败", substring = true)
            compose.onNodeWithText("安装").assertExists()
        }
    }

    @Test
    fun withoutInstallPermissionOffersAuthorizationInsteadOfInstall() {
        // Denied, so the screen must offer 前往授权 and create no session.
        shadowOf(pm).setCanRequestPackageInstalls(false)
        receiveApk("sample.apk", buildApk().readBytes())
        onInstallScreen("sample.apk") { scenario ->
            compose.await("前往授权")
            assertEquals(false, has("安装"))
            assertEquals(0, sessions().size)
            // Granted in the system settings, then back on this screen.
            shadowOf(pm).setCanRequestPackageInstalls(true)
            // Dropping the activity to STARTED and back to RESUMED runs onPause and onResume, so
            // the screen can be seen reading the permission again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.await("安装")
            assertEquals(false, has("前往授权"))
        }
    }

    @Test
    fun confirmationThatCannotStartFailsTheInstall() {
        // checkActivities(true) makes starting an intent that no activity resolves throw, so the
        // confirm intent cannot start.
        shadowOf(context).checkActivities(true)
        // A pending-user-action result whose confirmation cannot start is expected to end as
        // Failed rather than stay pending. No screen is involved, so any tag works.
        result("t", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = Intent("android.content.pm.action.CONFIRM_INSTALL"))
        assertEquals(InstallState.Failed::class, InstallResultReceiver.state.value::class)
    }
}
