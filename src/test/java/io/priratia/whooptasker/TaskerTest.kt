/*
 * Covers the Tasker path: the tab that masks, copies and regenerates the token, and the broadcast
 * that TaskerReceiver checks and hands to BuzzService as a started service. It also covers the
 * service's own guards and the receiver buzzing inline when the service cannot be started. Frames
 * are checked on the strap as in the buzz tests, and background work is awaited through
 * TestApp.awaitLog.
 */
package io.priratia.whooptasker

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.TestApp.click
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.protocol.WhoopCommands
import io.priratia.whooptasker.service.BuzzService
import io.priratia.whooptasker.tasker.TaskerReceiver
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp.app
    /**
     * Read fresh from AppSettings on each use, so it follows a regeneration.
     */
    private val token get() = AppSettings(app).getOrCreateToken()

    @Before fun freshReceiver() {
        // The rate limit lives in the process; each test starts a new clock.
        TaskerReceiver::class.java.getDeclaredField("lastAcceptedElapsedMs").apply { isAccessible = true }.setLong(null, 0L)
        TestApp.idle(Duration.ofSeconds(2))
    }

    /**
     * A buzz broadcast aimed at the app's package; a null token leaves the extra out.
     */
    private fun buzz(token: String? = this.token, pattern: Int = 0) = Intent(TaskerReceiver.ACTION_BUZZ)
        .setPackage(app.packageName).putExtra("pattern", pattern).apply { if (token != null) putExtra("token", token) }

    @Test fun taskerTabMasksCopiesAndRegeneratesTheToken() {
        TestApp.start().use {
            compose.click("Tasker", scroll = false)
            val old = token
            compose.onNodeWithText(old).assertDoesNotExist()
            // The token is shown masked; tapping this line copies it with the token: prefix, and
            // tapping the dots reveals it.
            compose.click("token:••••••••  (tap to copy)")
            assertEquals("token:$old", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
            compose.click("•".repeat(32))
            compose.onNodeWithText(old).assertExists()
            compose.click("Regenerate token")
            // Cancel in the confirmation dialog must keep the old token.
            compose.click("Cancel", scroll = false)
            assertEquals(old, token)
            compose.click("Regenerate token")
            compose.click("Regenerate", scroll = false)
            assertNotEquals(old, token)
            compose.onNodeWithText(token).assertExists()
        }
    }

    @Test fun broadcastStartsTheServiceWhichBuzzesAndLogs() {
        val strap = TestApp.pairedStrap(Gen.GEN4)
        // Pattern 99 is out of range; the service is expected to receive 2 instead.
        app.sendBroadcast(buzz(pattern = 99))
        TestApp.idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, BuzzService::class.java), started.component)
        assertEquals(2, started.getIntExtra(BuzzService.EXTRA_PATTERN, -1))
        // The started intent is run through a real BuzzService, which must go foreground before
        // buzzing.
        val service = Robolectric.buildService(BuzzService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        TestApp.awaitLog("buzz pattern 2")
        val frame = strap.received.single()
        assertArrayEquals(WhoopCommands.buzzFrame(2, Gen.GEN4, TestApp.seq(frame, Gen.GEN4)), frame)
    }

    @Test fun receiverRejectsAndLogsEachBadBroadcast() {
        val receiver = TaskerReceiver()
        // Log entries come newest first, so the expected list is these calls in reverse, with no
        // entry for the accepted fourth call. The rejections do not start the rate-limit clock,
        // since the fourth call is accepted right after them, while the fifth comes too soon after
        // the fourth.
        receiver.onReceive(app, buzz().setPackage(null))
        receiver.onReceive(app, buzz(token = null))
        receiver.onReceive(app, buzz(token = "0".repeat(32)))
        receiver.onReceive(app, buzz())
        receiver.onReceive(app, buzz())
        assertEquals(listOf(
            "rejected: rate-limited (<1500ms since last)",
            "rejected: missing or incorrect token",
            "rejected: missing or incorrect token",
            "rejected: broadcast not targeted at package (set Package in Tasker)",
        ), TestApp.logTexts())
        // Only the accepted broadcast started the service.
        assertNotNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun serviceDropsASecondBuzzAndNeedsAPairedStrap() {
        // No strap is saved yet, so this service only logs and ends.
        val noStrap = Robolectric.buildService(BuzzService::class.java, Intent()).create().startCommand(0, 1)
        TestApp.awaitLog("no paired device")
        noStrap.destroy()
        val strap = TestApp.pairedStrap().apply { outOfRange = true }
        val service = Robolectric.buildService(BuzzService::class.java, Intent()).create().startCommand(0, 1)
        // Second start request while the first buzz waits on an unanswered connection.
        service.startCommand(0, 2)
        assertEquals("dropped: buzz already in flight", TestApp.logTexts().first())
        // The running buzz keeps the service, then stops it for both requests.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        strap.comeIntoRange()
        TestApp.awaitLog("buzz pattern 2")
        // Polls for up to about 5 seconds for the service to stop itself.
        repeat(500) { if (!shadowOf(service.get()).isStoppedBySelf) Thread.sleep(10) }
        // Stopped with the latest start id, 2, which ends both start requests.
        assertEquals(2, shadowOf(service.get()).stopSelfId)
        service.destroy()
    }

    @Test fun receiverBuzzesInlineWhenTheServiceCannotStart() {
        val strap = TestApp.pairedStrap(Gen.GEN5)
        val noForeground = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed")
        }
        val receiver = TaskerReceiver()
        // A receiver called directly has no pending result of its own; this supplies one for the
        // inline path.
        receiver.pendingResult = BroadcastReceiver.PendingResult(
            0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)
        receiver.onReceive(noForeground, buzz(pattern = 1))
        TestApp.awaitLog("buzz pattern 1 (inline fallback)")
        val frame = strap.received.single()
        // The inline buzz must build its frame for the saved strap's generation, GEN5.
        assertArrayEquals(WhoopCommands.buzzFrame(1, Gen.GEN5, TestApp.seq(frame, Gen.GEN5)), frame)
    }
}
