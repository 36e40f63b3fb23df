/*
 * Drives the file center screens through Compose UI under Robolectric. Received files are seeded
 * directly with receiveFile rather than over HTTP. Each test then checks the list, detail,
 * preview, open, delete and the home badge against both the UI text and the database or disk. The
 * shared timestamp now decides which files count as new relative to the last visit time in
 * ServiceLocator.config. Every test starts from home through onHome.
 */
package com.teldevia.app

import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.util.Formatters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** File center: list with new marks, detail, preview, open, delete, and the home badge. */
@RunWith(RobolectricTestRunner::class)
class FilesScreensTest {
    // v2 runs effects on a StandardTestDispatcher: a coroutine resumed by Room goes on on the main thread as on a
    // device (v1's unconfined one goes on on Room's thread, and navigating there throws).
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * Captured once per test instance. Receive times are set relative to it, so comparisons of new
     * against seen are deterministic.
     */
    private val now = System.currentTimeMillis()

    /**
     * Encodes a real 4×4 PNG so the image preview has bytes it can decode. It is stamped at now,
     * one second after the text file.
     */
    private fun receiveImage() = receiveFile("photo.png", "IMAGE", "image/png", ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray(), now)

    /**
     * Stamped 1000 ms before the image. Its last argument is a 64-character string, which the
     * detail screen shows cut to 16 characters plus an ellipsis.
     */
    private fun receiveText() = receiveFile("notes.txt", "TEXT", "text/plain", "hello from phone\nline two".toByteArray(), now - 1000, "ab".repeat(32))

    /**
     * Waits for the file center's back button before running block, so each block starts on the
     * list.
     */
    private fun openFiles(block: () -> Unit) = compose.onHome { compose.click("文件中心"); compose.await("‹ 返回"); block() }

    @Test
    fun listShowsReceivedFilesMarkedNew() {
        receiveImage(); receiveText()
        openFiles {
            for (t in listOf("共 2 个文件", "photo.png", "notes.txt")) compose.onNodeWithText(t).assertExists()
            // Counts nodes whose text is exactly 新. Two means both received files are marked.
            assertEquals(2, compose.count("新"))
        }
    }

    @Test
    fun detailShowsFactsAndActions() {
        val f = receiveText()
        openFiles {
            compose.click("notes.txt"); compose.await("文件详情")
            // The size and time strings come from the same Formatters calls, so the test follows
            // their format instead of hard-coding it.
            for (t in listOf("notes.txt", "文本（text/plain）", Formatters.formatSize(f.size), Formatters.formatTime(f.receivedAt),
                "Phone（192.168.1.20）", "abababababababab…", "是", "0", "查看文本", "打开方式…", "删除", "返回")) {
                compose.onNodeWithText(t).assertExists()
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun previewShowsTextAndImage() {
        receiveImage(); receiveText()
        openFiles {
            compose.click("notes.txt"); compose.click("查看文本")
            compose.await("hello from phone\nline two")
            // The first back goes from preview to detail, the second from detail to the list,
            // before the image is picked.
            compose.click("返回"); compose.click("返回")
            compose.click("photo.png"); compose.click("查看图片")
            // The preview is found by content description because a bitmap has no text. NATIVE
            // graphics mode is what lets Robolectric decode the real PNG.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片预览").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun openWithoutAppShowsNoAppMessageKeepsFileAndCountsTheOpen() {
        val f = receiveFile("data.bin", "OTHER", "application/octet-stream", ByteArray(64), now)
        openFiles {
            compose.click("data.bin"); compose.await("打开")
            compose.mainClock.autoAdvance = false // the message goes after 3.5 s of the test clock
            compose.onNodeWithText("打开").performClick()
            // With auto-advance off, each poll steps one frame. The message is therefore caught
            // before the test clock passes the point where it goes away.
            compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.count("电视未安装可打开此格式的应用，文件已保留（E-OPEN-001）") > 0 }
            // Turned back on so later waits in this block do not stall.
            compose.mainClock.autoAdvance = true
            assertTrue(File(f.path).exists())
            // Opening with no handler keeps the file on disk and still raises openCount from 0 to
            // 1.
            assertEquals(1, runBlocking { ServiceLocator.db.receivedFileDao().getById(f.fileId) }!!.openCount)
        }
    }

    @Test
    fun deleteRemovesFileAndRowAndGoesBack() {
        receiveImage(); val f = receiveText()
        openFiles {
            compose.click("notes.txt"); compose.click("删除"); compose.await("删除文件？")
            // The dialog's 删除 button shares its text with the detail screen's button behind it, so
            // the matcher is narrowed to nodes inside a dialog.
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            compose.await("共 1 个文件")
            assertEquals(0, compose.count("notes.txt"))
            // Deletion is checked in two places: the disk copy here and the Room row by fileId
            // below.
            assertFalse(File(f.path).exists())
            assertNull(runBlocking { ServiceLocator.db.receivedFileDao().getById(f.fileId) })
        }
    }

    @Test
    fun missingDiskCopyIsReportedByDetailAndPreview() {
        // Only the disk copy is removed and the database row stays. The list still shows the file,
        // while detail and preview must report it missing.
        File(receiveText().path).delete()
        openFiles {
            compose.click("notes.txt"); compose.await("否（文件可能已被移动或删除）")
            compose.click("查看文本"); compose.await("文件不存在或已被删除")
        }
    }

    @Test
    fun visitingFilesClearsHomeBadgeAndNewMarks() {
        receiveImage(); receiveText()
        compose.onHome {
            compose.await("收到 2 个新文件"); compose.onNodeWithText("2").assertExists()
            compose.click("文件中心"); compose.await("共 2 个文件")
            // Entering the file center records the visit time, which must be at or after this
            // test's now.
            assertTrue(ServiceLocator.config.lastFilesViewAt >= now)
            compose.click("‹ 返回"); compose.await("查看已接收文件")
            // Both the badge sentence and the number 2 must be gone. Matching is on exact text.
            assertEquals(0, compose.count("收到 2 个新文件") + compose.count("2"))
            compose.click("文件中心"); compose.await("共 2 个文件")
            assertEquals(0, compose.count("新"))
        }
    }

    @Test
    fun onlyFilesReceivedAfterTheLastVisitAreNew() {
        ServiceLocator.config.setLastFilesViewAt(now)
        // Files are stamped one millisecond before, exactly at, and one millisecond after the last
        // visit. Only late.txt is expected to be new, so a file stamped exactly at the visit time
        // counts as already seen.
        for ((name, at) in listOf("old.txt" to now - 1, "same.txt" to now, "late.txt" to now + 1)) {
            receiveFile(name, "TEXT", "text/plain", byteArrayOf(1), at)
        }
        compose.onHome {
            compose.await("收到 1 个新文件")
            compose.click("文件中心"); compose.await("共 3 个文件")
            assertEquals(1, compose.count("新"))
        }
    }
}
