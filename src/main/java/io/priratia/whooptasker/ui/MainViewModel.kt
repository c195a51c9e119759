/*
 * Runs a test and pairing screen for one stored strap. It keeps the chosen device in AppSettings,
 * uses PairingManager to scan, bond and associate, and sends frames built by WhoopCommands through
 * BuzzExecutor. Each action runs in viewModelScope and publishes to one UiState flow by
 * copy-on-update: it sets busy while working and sets message on failure. Results are also
 * appended to the shared BuzzLog. The buzz and stop actions need a stored deviceMac, which pick
 * writes, and associateViaChooser needs consentLauncher set first.
 */
package io.priratia.whooptasker.ui

import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.IntentSender
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.priratia.whooptasker.ble.BuzzExecutor
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.data.BuzzLog
import io.priratia.whooptasker.pairing.PairingManager
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.protocol.WhoopCommands
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the test/pairing screen. The device-control work lives in PairingManager
 * / BuzzExecutor — this class just drives them and surfaces human-readable results.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = AppSettings(app)
    private val pairing = PairingManager(app)

    /**
     * Only this class mutates the state; every write goes through update with copy, so fields a
     * call does not name keep their previous values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * Exposes BuzzLog's own flow rather than a copy, so clearLog and appends from any caller show
     * up here.
     */
    val log: StateFlow<List<BuzzLog.Entry>> = BuzzLog.entries

    init {
        // Runs synchronously in the constructor, so the first value any collector sees already
        // holds the stored device and system state rather than UiState defaults.
        refresh()
    }

    /** Re-reads settings, the paired strap's status and system state into the UI state. */
    fun refresh() {
        val ctx = getApplication<Application>()
        val mac = settings.deviceMac
        // If the stored MAC is null or absent from candidates(), candidate is null and the == true
        // checks below report bonded and connected as false. deviceAssociated also short-circuits
        // to false when no MAC is stored.
        val candidate = pairing.candidates().firstOrNull { it.mac == mac }
        _state.update {
            it.copy(
                deviceMac = mac,
                deviceName = settings.deviceName,
                deviceBonded = candidate?.bonded == true,
                deviceConnected = candidate?.connected == true,
                deviceAssociated = mac != null && pairing.hasAssociation(mac, settings.deviceName),
                bluetoothOn = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true,
                notificationsEnabled = ctx.getSystemService(NotificationManager::class.java)
                    .areNotificationsEnabled(),
                batteryUnrestricted = ctx.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(ctx.packageName),
                gen = settings.gen,
                token = settings.getOrCreateToken(),
            )
        }
    }

    /** Fills the picker with the known candidates. */
    fun loadCandidates() {
        // Replaces the whole list, dropping any entries that an earlier scan merged in.
        _state.update { it.copy(candidates = pairing.candidates()) }
    }

    /** Scans for nearby straps and merges them into the picker list. */
    fun scanForCandidates() {
        viewModelScope.launch {
            _state.update { it.copy(scanning = true, message = null) }
            val fresh = pairing.scan()
            // distinctBy keeps the first occurrence, so existing entries win. For example,
            // existing [A, B] and fresh [B', C] give [A, B, C], and the scanned B' is discarded.
            // The message depends only on fresh being empty, even when the merged list is not.
            _state.update { current ->
                // Merge existing + freshly seen, existing first, deduped by MAC.
                val merged = (current.candidates + fresh).distinctBy { it.mac }
                current.copy(
                    scanning = false,
                    candidates = merged,
                    message = if (fresh.isEmpty()) "Nothing found. A band held by the official app doesn't advertise — it should already be in the list above instead." else null,
                )
            }
        }
    }

    /** Pick a candidate: set it as the device and ensure it's bonded. */
    fun pick(candidate: PairingManager.Candidate) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                // The device is stored before bonding is attempted, so it stays selected even if
                // bonding fails or throws.
                settings.deviceMac = candidate.mac
                settings.deviceName = candidate.name
                // A false return only sets a message. The log entry below is still written, with
                // its success flag set to bonded.
                val bonded = pairing.ensureBonded(candidate.mac)
                if (!bonded) {
                    _state.update {
                        it.copy(
                            message = "Bonding failed — the strap silently drops commands on an unbonded link. Try again, or check system Bluetooth settings.",
                        )
                    }
                }
                // The entry is logged as successful only when ensureBonded returned true.
                BuzzLog.append("test", "paired ${candidate.name} (${candidate.mac})", bonded)
            } catch (e: Exception) {
                // A thrown exception is both logged and shown. The message falls back to the class
                // name when the exception has no message.
                BuzzLog.append("test", "pairing failed: ${e.javaClass.simpleName}: ${e.message}", false)
                _state.update { it.copy(message = "Pairing failed: ${e.message ?: e.javaClass.simpleName}") }
            } finally {
                // Runs on every path, so busy is cleared and refresh picks up the newly stored
                // device and its bond state even after a failure.
                _state.update { it.copy(busy = false) }
                refresh()
            }
        }
    }

    /** Fire one experimental buzz pattern id. */
    fun testBuzz(pattern: Int) {
        // Checked before launching, so a missing strap only sets a message and never toggles busy.
        val mac = settings.deviceMac
        if (mac == null) {
            _state.update { it.copy(message = "Pair a strap first.") }; return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val gen = settings.gen
            // The same gen is used to build the frame and to send it, keeping the frame format and
            // transport in step.
            val frame = WhoopCommands.buzzFrame(pattern, gen)
            // Only a Failed result sets a user message. Both results are logged, and busy is
            // cleared afterwards in either case.
            when (val r = BuzzExecutor.buzz(getApplication(), mac, frame, gen)) {
                is BuzzExecutor.BuzzResult.Ok -> BuzzLog.append("test", "buzz pattern $pattern", true)
                is BuzzExecutor.BuzzResult.Failed -> {
                    BuzzLog.append("test", "pattern $pattern failed at ${r.stage}: ${r.detail}", false)
                    _state.update { it.copy(message = "Buzz failed: ${r.detail}") }
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    // Fires one Maverick chaser loop frame.
    fun testGen5Loop(loop: Int) {
        val mac = settings.deviceMac
        if (mac == null) {
            _state.update { it.copy(message = "Pair a strap first.") }; return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            // The loop number goes straight into the frame. stopHaptics sends loop 0 through this
            // same builder to stop the chaser.
            val frame = WhoopCommands.gen5LoopFrame(loop)
            // The loop frame is Gen5-only, so the transport is forced to GEN5
            // rather than following settings.gen.
            when (val r = BuzzExecutor.buzz(getApplication(), mac, frame, Gen.GEN5)) {
                is BuzzExecutor.BuzzResult.Ok -> BuzzLog.append("test", "maverick loop $loop", true)
                is BuzzExecutor.BuzzResult.Failed -> {
                    BuzzLog.append("test", "maverick loop $loop failed at ${r.stage}: ${r.detail}", false)
                    _state.update { it.copy(message = "Buzz failed: ${r.detail}") }
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    /**
     * Cancels anything currently vibrating — sends the Stop Haptics command, and on
     * Gen 5 also a Loop(0) frame to stop the chaser.
     */
    fun stopHaptics() {
        // Unlike the test actions, a missing MAC returns silently with no message.
        val mac = settings.deviceMac ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val gen = settings.gen
            // A failure here is only logged and never shown as a message.
            when (val r = BuzzExecutor.buzz(getApplication(), mac, WhoopCommands.stopHapticsFrame(gen), gen)) {
                is BuzzExecutor.BuzzResult.Ok -> BuzzLog.append("test", "stop haptics", true)
                is BuzzExecutor.BuzzResult.Failed ->
                    BuzzLog.append("test", "stop haptics failed at ${r.stage}: ${r.detail}", false)
            }
            // The Loop(0) frame is sent whether or not the stop frame succeeded, and each result
            // is logged separately.
            if (gen == Gen.GEN5) {
                when (val r2 = BuzzExecutor.buzz(getApplication(), mac, WhoopCommands.gen5LoopFrame(0), gen)) {
                    is BuzzExecutor.BuzzResult.Ok -> BuzzLog.append("test", "stop chaser (loop 0)", true)
                    is BuzzExecutor.BuzzResult.Failed ->
                        BuzzLog.append("test", "stop chaser failed at ${r2.stage}: ${r2.detail}", false)
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    /** Associates the strap through the system chooser, shown via [consentLauncher]. */
    fun associateViaChooser() {
        // Without an assigned launcher the call does nothing and shows no message.
        val launcher = consentLauncher ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            // An exception is turned into false, so the same "No strap found" message is shown as
            // for a plain failure. The detail goes only to the log, under the "pairing" tag.
            val ok = try {
                pairing.associateViaChooser(launcher)
            } catch (e: Exception) {
                BuzzLog.append("pairing", "association threw ${e.javaClass.simpleName}: ${e.message}", false)
                false
            }
            _state.update {
                it.copy(
                    busy = false,
                    message = if (ok) "Background access enabled. You can reopen the official WHOOP app now." else "No strap found — make sure the official WHOOP app is force-quit (swiped away) and the strap is nearby, then try again.",
                )
            }
            // Re-reads state so deviceAssociated reflects the chooser's outcome.
            refresh()
        }
    }

    /**
     * refresh republishes the state so the UI shows the token just stored by settings.
     */
    fun regenerateToken() {
        settings.regenerateToken()
        refresh()
    }

    /**
     * Clears the shared log, so every collector of log sees it emptied.
     */
    fun clearLog() = BuzzLog.clear()

    /**
     * Only clears the message; busy and all other fields are left as they are.
     */
    fun dismissMessage() = _state.update { it.copy(message = null) }

    /** Launches the chooser's IntentSender and returns whether the association succeeded. */
    var consentLauncher: (suspend (IntentSender) -> Boolean)? = null
}
