/*
 * Exercises the pairing screen: the permission gate, the Bluetooth, notification and
 * battery-optimisation checks with their fix buttons, association through the companion chooser,
 * the list of straps the phone knows, BLE scanning, and pairing with bonding.
 * StandInStrap.answerChooser answers the chooser by completing the association callback and then
 * delivering the activity result that MainActivity's consent launcher waits on.
 */
package io.priratia.whooptasker

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.TestApp.click
import io.priratia.whooptasker.stubs.StandInStrap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Substring match, so only part of a longer status line need be given.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    private fun activity(scenario: ActivityScenario<MainActivity>): Activity {
        // onActivity runs its block on the main thread before returning, so the variable is set
        // when read.
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        return activity
    }

    @Test fun permissionGateAsksForTheThreePermissions() {
        // launch rather than start, so the three permissions begin ungranted.
        TestApp.launch().use { scenario ->
            compose.onNodeWithText("TEST HAPTICS").assertDoesNotExist()
            compose.click("GRANT PERMISSIONS")
            val request = shadowOf(activity(scenario)).lastRequestedPermission
            assertEquals(TestApp.permissions.toSet(), request.requestedPermissions.toSet())
            // Granted in the shadow before the result is delivered, so the screen finds the
            // permissions held once it handles the result.
            TestApp.grant()
            activity(scenario).onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(3) { PackageManager.PERMISSION_GRANTED })
            compose.waitForIdle()
            compose.onNodeWithText("GRANT PERMISSIONS").assertDoesNotExist()
            shows("TEST HAPTICS")
        }
    }

    @Test fun setupChecksFixAndAssociateThroughTheChooser() {
        val strap = TestApp.pairedStrap()
        val adapter = TestApp.app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        TestApp.start().use { scenario ->
            val activity = activity(scenario)
            // Each fix button must open the settings screen for its problem; nextStartedActivity
            // takes each started intent in turn.
            for ((fix, action) in listOf("TURN ON" to Settings.ACTION_BLUETOOTH_SETTINGS,
                "SETTINGS" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                "DISABLE" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                compose.click(fix)
                assertEquals(action, shadowOf(activity).nextStartedActivity.action)
            }
            shadowOf(adapter).setEnabled(true)
            compose.click("SET UP")
            // Continue sits in a dialog, outside any scrolling screen.
            compose.click("Continue", scroll = false)
            // Declining first must leave setup offered, so the second attempt shows that a retry
            // works.
            strap.answerChooser(activity, accept = false)
            compose.waitForIdle()
            shows("No strap found")
            compose.click("SET UP")
            compose.click("Continue", scroll = false)
            strap.answerChooser(activity, accept = true)
            compose.waitForIdle()
            shows("Background access enabled. You can reopen")
            compose.onNodeWithText("SET UP").assertDoesNotExist()
        }
    }

    @Test fun knownStrapsAreListedAndRefreshed() {
        // A bonded strap and a bonded device with another name; only the strap should be listed.
        val strap = StandInStrap(Gen.GEN4).knownToPhone()
        val buds = StandInStrap(Gen.GEN4, mac = "11:22:33:44:55:66", name = "Pixel Buds").knownToPhone()
        TestApp.start().use {
            shows("AVAILABLE STRAPS")
            shows(strap.name)
            shows(strap.mac)
            compose.onNodeWithText(buds.name).assertDoesNotExist()
            // Only connected, not bonded, and added after the screen loaded, so it must appear
            // only after REFRESH.
            val later = StandInStrap(Gen.GEN5).knownToPhone(bonded = false)
            compose.onNodeWithText(later.name).assertDoesNotExist()
            compose.click("REFRESH")
            shows(later.name)
        }
    }

    @Test fun scanMergesAdvertisingStraps() {
        TestApp.start().use {
            compose.click("SCAN (BAND MUST BE FREE)")
            // Advances the main looper's clock past the scan so its outcome is shown.
            TestApp.idle(Duration.ofSeconds(16))
            shows("Nothing found.")
            val strap = StandInStrap(Gen.GEN5).advertise()
            compose.click("SCAN (BAND MUST BE FREE)")
            TestApp.idle(Duration.ofSeconds(16))
            shows(strap.name)
            compose.onNodeWithText("Nothing found.", substring = true).assertDoesNotExist()
        }
    }

    @Test fun pairSavesAndBondsTheStrap() {
        // Known but unbonded, and the first bond request ends in BOND_NONE.
        val strap = StandInStrap(Gen.GEN4).knownToPhone(bonded = false).apply { refusesBond = true }
        TestApp.start().use {
            compose.click("PAIR")
            shows("Bonding failed")
            shows("NOT bonded")
            strap.refusesBond = false
            compose.click("RECONNECT")
            shows("Bonded · ")
            shows(strap.name)
            shows(strap.mac)
            shows("WHOOP 4.0 protocol")
        }
        // Read after the activity closes, so the strap's address must be stored in AppSettings.
        assertEquals(strap.mac, AppSettings(TestApp.app).deviceMac)
    }
}
