package io.priratia.whooptasker

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.data.BuzzLog
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.stubs.StandInStrap
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The app as its users run it: BuzzApp started, permissions as a person granted them. */
object TestApp {
    val app: BuzzApp get() = ApplicationProvider.getApplicationContext()

    /**
     * The three permissions the gate asks for. Callers compare them as sets, so their order is
     * irrelevant.
     */
    val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)

    fun grant() = shadowOf(app).grantPermissions(*permissions)

    /** Starts MainActivity with the permissions granted. */
    fun start(): ActivityScenario<MainActivity> {
        grant()
        return launch()
    }

    /** Starts MainActivity; the view-model factory a process keeps would still hold an earlier test's app. */
    fun launch(): ActivityScenario<MainActivity> {
        // The field name is private to the lifecycle library. If it changes, getDeclaredField
        // throws NoSuchFieldException.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** A stand-in strap the phone knows, already saved as the app's strap. */
    fun pairedStrap(gen: Gen = Gen.GEN4): StandInStrap = StandInStrap(gen).knownToPhone().also {
        // Saves the MAC and name as pairing would, so the app treats the strap as its own.
        AppSettings(app).apply { deviceMac = it.mac; deviceName = it.name }
    }

    /** Taps [text], first scrolled into view unless it stands outside a scrolling screen (tabs, dialogs). */
    fun ComposeTestRule.click(text: String, scroll: Boolean = true) {
        // performScrollTo fails on a node with no scrollable parent, hence the flag.
        onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        waitForIdle()
    }

    /** The frame's sequence byte, which the app draws at random. */
    fun seq(frame: ByteArray, gen: Gen) = frame[if (gen == Gen.GEN5) 9 else 5].toInt() and 0xFF

    /**
     * Runs the main-looper tasks due within duration and advances the clock by it. ZERO runs only
     * what is due now.
     */
    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun logTexts(): List<String> = BuzzLog.entries.value.map { it.detail }

    /** Waits for a background job (service, inline fallback) to log [text]. */
    fun awaitLog(text: String): BuzzLog.Entry {
        // Waits at most about 5 s (500 × 10 ms) before failing.
        repeat(500) {
            BuzzLog.entries.value.firstOrNull { text in it.detail }?.let { return it }
            Thread.sleep(10)
            // Idling lets work the background job posted to the main looper run.
            idle()
        }
        error("no log entry with \"$text\" in ${logTexts()}")
    }
}
