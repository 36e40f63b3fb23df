/*
 * Fetches the sender page, its script and its stylesheet over raw HTTP from the server the app
 * starts on its own. The test checks each status and content type, that the page links both
 * assets, and that the script calls the pairing API.
 */
package com.teldevia.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun senderPageIsServedWithItsScriptAndStyle() {
        TestSupport.awaitReceiving()
        // The page is expected with status 200 even with an arbitrary token in the query.
        val page = TestSupport.http("GET", "/?token=abc")
        assertEquals(200, page.code)
        assertTrue(page.contentType!!.startsWith("text/html"))
        assertTrue(page.body.contains("/app.js") && page.body.contains("/style.css"))
        val script = TestSupport.http("GET", "/app.js")
        assertEquals(200, script.code)
        assertTrue(script.contentType!!.startsWith("application/javascript"))
        assertTrue(script.body.contains("/api/v1/pair"))
        val style = TestSupport.http("GET", "/style.css")
        assertEquals(200, style.code)
        assertTrue(style.contentType!!.startsWith("text/css"))
    }
}
