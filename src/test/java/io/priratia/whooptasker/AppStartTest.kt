/*
 * Checks the app as it first comes up: the notification channel the application creates, the three
 * tabs with the pairing screen showing, the log tab listing and clearing BuzzLog entries, and
 * uncaught exceptions being recorded into that log.
 */
package io.priratia.whooptasker

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.priratia.whooptasker.data.BuzzLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsWithChannelAndThreeTabs() {
        // Checked before any activity launches, so the channel must come from the application's
        // own start.
        assertNotNull(TestApp.app.getSystemService(NotificationManager::class.java).getNotificationChannel("buzz"))
        TestApp.start().use {
            for (tab in listOf("Pairing", "Tasker", "Log")) compose.onNodeWithText(tab).assertExists()
            compose.onNodeWithText("TEST HAPTICS").assertExists()
        }
    }

    @Test fun logTabShowsEntriesAndClears() {
        BuzzLog.append("tasker", "buzz pattern 2", true)
        val entry = BuzzLog.entries.value.single()
        TestApp.start().use {
            compose.onNodeWithText("Log").performClick()
            // The entry's time is rendered in this day, month and time form under the UK locale.
            compose.onNodeWithText(SimpleDateFormat("dd MMM HH:mm:ss", Locale.UK).format(Date(entry.timeMillis))).assertExists()
            compose.onNodeWithText("buzz pattern 2").assertExists()
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Nothing yet. Test buzzes and Tasker broadcasts land here.").assertExists()
        }
        // Checked after the scenario closes: clearing from the screen must empty the shared log
        // itself, not just the list shown.
        assertEquals(emptyList<BuzzLog.Entry>(), BuzzLog.entries.value)
    }

    @Test fun crashIsRecordedInTheLog() {
        val error = RuntimeException("boom")
        // Calls the default handler directly with the current thread, so the crash is recorded
        // without the test thread dying.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        val crash = BuzzLog.entries.value.first()
        assertEquals("crash", crash.source)
        assertTrue(crash.detail, crash.detail.startsWith("${Thread.currentThread().name}: java.lang.RuntimeException: boom"))
        assertEquals(12, crash.detail.lines().size)
    }
}
