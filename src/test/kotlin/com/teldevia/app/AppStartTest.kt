/*
 * Boots the real MainActivity under Robolectric and checks two things end to end. With onboarding
 * marked done, the home screen shows its receiving status, and the embedded HTTP server answers
 * the health endpoint. The tearDown hook hands cleanup to TestSupport.reset after each test.
 */
package com.teldevia.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.teldevia.app.di.ServiceLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun startShowsHomeAndServesHealth() {
        // Set before launch so the activity is expected to open on home.
        ServiceLocator.config.setOnboardingDone()
        ActivityScenario.launch(MainActivity::class.java).use {
            TestSupport.awaitReceiving()
            // Polls for up to 10 s. onAllNodesWithText with an emptiness check is used because
            // onNodeWithText expects exactly one match and fails while none exist yet.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("正在接收").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("文件中心").assertExists()
            val health = TestSupport.http("GET", "/api/v1/health")
            assertEquals(200, health.code)
            // The body is the assertion message, so a failure shows what came back. The check
            // matches exact JSON text, so different spacing around the colon would fail it.
            assertTrue(health.body, health.body.contains("\"deviceName\":\"Android TV\""))
        }
    }
}
