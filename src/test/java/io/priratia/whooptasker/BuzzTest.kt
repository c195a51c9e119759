/*
 * Drives buzzing end to end against a StandInStrap. The test-haptics buttons, the GEN5 loop
 * buttons and stop-haptics must each write the expected frame and log it. A failed write must show
 * and log its stage, and BuzzExecutor must report a distinct Stage for each way a buzz can fail.
 */
package io.priratia.whooptasker

import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import io.priratia.whooptasker.ble.BuzzExecutor
import io.priratia.whooptasker.ble.BuzzExecutor.BuzzResult.Failed
import io.priratia.whooptasker.ble.BuzzExecutor.Stage
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.protocol.WhoopCommands
import io.priratia.whooptasker.TestApp.click
import io.priratia.whooptasker.stubs.StandInStrap
import io.priratia.whooptasker.ui.MainViewModel
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuzzTest {
    @get:Rule val compose = createEmptyComposeRule()


    @Test fun testBuzzSendsThePatternsFrameAndLogsIt() {
        val strap = TestApp.pairedStrap(Gen.GEN4)
        TestApp.start().use {
            for ((pattern, label) in listOf(0 to "SINGLE", 1 to "ALARM", 2 to "DOUBLE")) {
                compose.click(label)
                val frame = strap.received.last()
                // The sequence byte is random, so the expected frame is rebuilt with the byte read
                // back from the written frame.
                assertArrayEquals(WhoopCommands.buzzFrame(pattern, Gen.GEN4, TestApp.seq(frame, Gen.GEN4)), frame)
                assertEquals("buzz pattern $pattern", TestApp.logTexts().first())
            }
            // Connections made after this answer writes with status 201, which counts as a
            // refusal.
            strap.writeStatus = 201
            compose.click("SINGLE")
            // Newest log entry first; the failure names the pattern, the stage and the write
            // status.
            assertEquals("pattern 0 failed at WRITE: writeCharacteristic() status=201", TestApp.logTexts().first())
            compose.onNodeWithText("Buzz failed: writeCharacteristic() status=201").assertExists()
        }
    }

    @Test fun testBuzzWithoutAStrapAsksToPair() {
        TestApp.start().use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].testBuzz(0) }
            compose.onNodeWithText("Pair a strap first.").assertExists()
        }
    }

    @Test fun eachFailureStageEndsInItsOwnResult() = runTest {
        val app = TestApp.app
        val frame = WhoopCommands.buzzFrame(0, Gen.GEN4)
        val strap = StandInStrap(Gen.GEN5)
        // Every call here is expected to fail; the cast throws if a buzz succeeds.
        suspend fun stage(gen: Gen = Gen.GEN5) = (BuzzExecutor.buzz(app, strap.mac, frame, gen) as Failed).stage
        // The strap offers only GEN5's service, so a GEN4 buzz finds none.
        assertEquals(Stage.SERVICE_MISSING, stage(Gen.GEN4))
        strap.writeStatus = 201
        assertEquals(Stage.WRITE, stage())
        // The flags stay set, so each later setting must win over the ones before it. A dropped
        // link is reported before the write, an unanswered connection before the drop, and
        // Bluetooth off before any connection attempt.
        strap.dropsLink = true
        assertEquals(Stage.CONNECT, stage())
        strap.outOfRange = true
        assertEquals(Stage.TIMEOUT, stage())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        assertEquals(Stage.BLUETOOTH_OFF, stage())
    }

    @Test fun loopLabSendsEachLoopOnGen5() {
        val strap = TestApp.pairedStrap(Gen.GEN5)
        TestApp.start().use {
            for (loop in 0..7) {
                // Loop 7's button is labelled with the infinity mark.
                compose.click(if (loop == 7) "7 ∞" else "$loop")
                val frame = strap.received.last()
                assertArrayEquals(WhoopCommands.gen5LoopFrame(loop, TestApp.seq(frame, Gen.GEN5)), frame)
                assertEquals("maverick loop $loop", TestApp.logTexts().first())
            }
        }
    }

    @Test fun stopHapticsSendsTheStopFrameAndOnGen5TheLoopZero() {
        for (gen in Gen.entries) {
            val strap = TestApp.pairedStrap(gen)
            TestApp.start().use { compose.click("STOP HAPTICS") }
            val expected = listOf(WhoopCommands.stopHapticsFrame(gen, TestApp.seq(strap.received[0], gen))) +
                if (gen == Gen.GEN5) listOf(WhoopCommands.gen5LoopFrame(0, TestApp.seq(strap.received[1], gen))) else emptyList()
            // Arrays compare by identity, so both sides are turned into lists; on GEN5 the stop
            // frame must be followed by a loop-0 frame.
            assertEquals(expected.map { it.toList() }, strap.received.map { it.toList() })
        }
    }
}
