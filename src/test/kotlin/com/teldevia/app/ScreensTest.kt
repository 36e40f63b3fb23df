/*
 * Runs the app's screens under Robolectric and drives them through the Compose test rule by their
 * visible labels, then checks the effects on the ServiceLocator singletons (config, receiver,
 * pairing, engine, database, log). Each test launches its own MainActivity through
 * ActivityScenario, and tearDown resets the process-wide state afterwards. Most tests enter
 * through launchHome, which skips onboarding and waits until the app is receiving.
 */
package com.teldevia.app

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.teldevia.app.data.ReceiveMode
import com.teldevia.app.data.db.HistoryEntity
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.pairing.PairingManager
import com.teldevia.app.transfer.TransferStatus
import com.teldevia.app.util.AppLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Home, onboarding, tasks, settings and diagnose, through MainActivity and AppRoot's navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * An empty rule starts no activity: it attaches to whichever one ActivityScenario launches in
     * the test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same class loader serves every test, so without this reset the next test would find the
     * previous test's receiver, server and database still in place.
     */
    @After
    fun tearDown() = TestSupport.reset()

    /**
     * Used where a label appears twice (the button and its confirm dialog), so that onLast can
     * pick the dialog's copy.
     */
    private fun shown(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text, substring = true)

    private fun await(text: String) = compose.await(text, substring = true)

    private fun click(text: String) = compose.click(text)

    /**
     * Onboarding must be marked done before launch, or the app opens on onboarding instead of
     * home; the caller owns the returned scenario and must close it.
     */
    private fun launchHome(): ActivityScenario<MainActivity> {
        ServiceLocator.config.setOnboardingDone()
        return ActivityScenario.launch(MainActivity::class.java).also {
            TestSupport.awaitReceiving()
            await("正在接收")
        }
    }

    @Test
    fun onboardingLeadsHomeAndIsRemembered() {
        // Onboarding has not been marked done here, so the app opens on it; going back once checks
        // that the previous step works before the test finishes the steps.
        ActivityScenario.launch(MainActivity::class.java).use {
            click("下一步")
            click("上一步")
            click("下一步")
            click("下一步")
            click("开始使用")
            await("文件中心")
            assertTrue(ServiceLocator.config.onboardingDone)
        }
    }

    @Test
    fun homeShowsCodeRefreshesStopsAndStarts() {
        launchHome().use {
            val code = ServiceLocator.receiver.pairingCode.value
            // Under Robolectric there may be no LAN address; then neither the code nor the QR
            // image appears, so the other branch stops receiving through the receiver directly.
            if (ServiceLocator.receiver.lanIp.value != null) {
                // The code is shown in groups of three separated by spaces, e.g. "123456" becomes
                // "123 456".
                await(code.chunked(3).joinToString(" "))
                compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("扫码发送文件")).fetchSemanticsNodes().isNotEmpty() }
                click("刷新配对码")
                assertNotEquals(code, ServiceLocator.receiver.pairingCode.value)
                click("停止接收")
                // The first click opens a confirm dialog, whose own button carries the same label
                // and comes last.
                compose.onAllNodesWithText("停止接收").onLast().performClick()
            } else {
                await("正在获取局域网地址")
                runBlocking { ServiceLocator.receiver.stopReceiving() }
            }
            TestSupport.waitFor("stopped") { !ServiceLocator.receiver.isReceiving.value }
            click("或按确认键手动开始")
            TestSupport.waitFor("started again") { ServiceLocator.receiver.isReceiving.value }
        }
    }

    @Test
    fun pairingDialogAllowApprovesTheSession() {
        launchHome().use {
            val code = ServiceLocator.pairing.currentPairingCode()
            // A request with the current code is expected to be Pending; the cast fails the test
            // on any other result.
            val pending = ServiceLocator.pairing.requestPair(code, "客厅手机", "127.0.0.1")
            val ref = (pending as PairingManager.PairResult.Pending).sessionRef
            await("设备：客厅手机")
            click("允许连接")
            assertTrue(ServiceLocator.pairing.pollPairStatus(ref) is PairingManager.PairResult.Approved)
        }
    }

    @Test
    fun tasksListATransferAndCancelIt() {
        launchHome().use {
            // The mode is set before the HTTP calls, and the test then expects the transfer to be
            // created (201) and listed as queued.
            ServiceLocator.config.setReceiveMode(ReceiveMode.AUTO_ACCEPT_ALL)
            // The session token is taken from the pair response by regex and sent as a Bearer
            // header on the next request.
            val token = Regex("\"sessionToken\":\"([^\"]+)\"").find(
                TestSupport.json("POST", "/api/v1/pair", "{\"code\":\"${ServiceLocator.pairing.currentPairingCode()}\"}").body,
            )!!.groupValues[1]
            val created = TestSupport.json("POST", "/api/v1/transfers", "{\"fileName\":\"movie.mp4\",\"size\":1000000}", token)
            assertEquals(201, created.code)
            click("传输任务")
            // single() also asserts that the engine holds exactly one transfer.
            await(ServiceLocator.engine.states.value.single().fileName)
            await("排队中")
            click("取消")
            await("已取消")
            assertTrue(ServiceLocator.engine.states.value.all { it.status == TransferStatus.CANCELED })
        }
    }

    @Test
    fun settingsSaveNameSwitchModeAndClearHistory() {
        runBlocking {
            // The row is inserted before launch so that the settings screen lists it and the test
            // can clear it.
            ServiceLocator.db.historyDao().insert(HistoryEntity(fileName = "old.txt", size = 3, result = "SUCCESS", errorCode = null, senderName = null, time = System.currentTimeMillis()))
        }
        launchHome().use {
            click("设置")
            click("修改")
            // The surrounding spaces are trimmed on save, and the blank name saved below falls
            // back to "Android TV".
            compose.onNode(hasSetTextAction()).performTextReplacement("  客厅电视  ")
            click("保存")
            assertEquals("客厅电视", ServiceLocator.config.deviceName.value)
            click("修改")
            compose.onNode(hasSetTextAction()).performTextReplacement("   ")
            click("保存")
            assertEquals("Android TV", ServiceLocator.config.deviceName.value)

            // This choice only opens a warning; the mode stays CONFIRM_EACH until the warning is
            // confirmed.
            click("全自动接收…")
            await("开启“全部自动接收”？")
            assertEquals(ReceiveMode.CONFIRM_EACH, ServiceLocator.config.receiveMode.value)
            click("仍然开启")
            assertEquals(ReceiveMode.AUTO_ACCEPT_ALL, ServiceLocator.config.receiveMode.value)

            await("old.txt")
            click("清空")
            shown("清空").onLast().performClick()
            // Room answers on threads that Compose's idling does not track, so the test polls the
            // DAO itself.
            compose.waitUntil(10_000) { runBlocking { ServiceLocator.db.historyDao().observeRecent().first().isEmpty() } }
            await("暂无记录")
        }
    }

    @Test
    fun diagnoseShowsFactsAndClearsTheLog() {
        launchHome().use {
            // The line is logged before opening diagnose, so the clear must remove it from the
            // in-memory snapshot.
            AppLog.i("Test", "一条日志")
            click("诊断")
            await("运行中")
            click("清空内存日志")
            assertFalse(AppLog.snapshot().any { it.message == "一条日志" })
        }
    }
}
