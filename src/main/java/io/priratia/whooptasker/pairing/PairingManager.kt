/*
 * Finds WHOOP straps over Bluetooth, bonds with them and sets up a companion-device association.
 * Known devices come from the OS's connected-GATT and bonded lists, filtered by name. scan instead
 * runs a timed BLE scan filtered by each Gen service UUID. ensureBonded and associateViaChooser
 * turn Android callbacks into suspend results: the callback completes a CompletableDeferred and
 * the suspend function awaits it, with a timeout where one applies. The class keeps no pairing
 * state of its own beyond the BluetoothManager handle, so every call reads fresh state from the
 * system.
 */
package io.priratia.whooptasker.pairing

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.util.Log

import io.priratia.whooptasker.data.BuzzLog
import io.priratia.whooptasker.protocol.Gen

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Finds the WHOOP and gets it sorted out. */
class PairingManager(private val context: Context) {
    private companion object {
        const val TAG = "PairingManager"
    }
    /**
     * One device as seen when listed. The bonded and connected flags are a snapshot at that
     * moment, and scan always sets connected to false.
     */
    data class Candidate(val mac: String, val name: String, val bonded: Boolean, val connected: Boolean)

    /**
     * This can be null on hardware without Bluetooth, so each Bluetooth method checks it before
     * use and returns an empty or false result.
     */
    private val manager = context.getSystemService(BluetoothManager::class.java)

    /**
     * WHOOPs the OS already knows: system-connected ones and bonded ones. Empty when there
     * is no adapter or Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    fun candidates(): List<Candidate> = try {
        candidatesUnsafe()
    } catch (e: SecurityException) {
        // Missing Bluetooth permission.
        emptyList()
    }

    @SuppressLint("MissingPermission")
    private fun candidatesUnsafe(): List<Candidate> {
        val adapter = manager?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Keyed by address so the connected flag below is a map lookup rather than a list search.
        val connected = manager.getConnectedDevices(BluetoothProfile.GATT)
            .associateBy { it.address }
        // Connected devices come first, so a strap that is both connected and bonded appears twice
        // in this list, and distinctBy keeps the first entry. Either entry yields the same
        // Candidate, since both flags are computed from the device and the map.
        return (connected.values + adapter.bondedDevices)
            .mapNotNull { d ->
                val name = d.name ?: return@mapNotNull null
                // Devices with no name are dropped above, and here the name must contain WHOOP in
                // any letter case, so "whoop 4A" passes.
                if (!name.contains("WHOOP", ignoreCase = true)) return@mapNotNull null
                d.address to Candidate(d.address, name, d.bondState == BluetoothDevice.BOND_BONDED,
                    connected.containsKey(d.address))
            }
            .distinctBy { it.first }
            .map { it.second }
    }

    /** One-shot BLE scan filtered by each generation's service UUID. */
    @SuppressLint("MissingPermission")
    suspend fun scan(windowMs: Long = 15_000): List<Candidate> {
        val adapter = manager?.adapter ?: return emptyList()
        val scanner = adapter.bluetoothLeScanner ?: return emptyList()
        // Keyed by MAC, so repeated advertisements from one strap overwrite each other and each
        // device appears once.
        val found = mutableMapOf<String, Candidate>()
        val filters = Gen.entries.map {
            ScanFilter.Builder().setServiceUuid(
                android.os.ParcelUuid(it.serviceUuid)).build()
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The name falls back from the device name to the advertised name, then to the
                // literal "WHOOP".
                val name = result.device.name ?: result.scanRecord?.deviceName ?: "WHOOP"
                found[result.device.address] = Candidate(
                    result.device.address, name,
                    bonded = result.device.bondState == BluetoothDevice.BOND_BONDED,
                    connected = false)
            }
        }
        scanner.startScan(filters, settings, callback)
        // stopScan is in finally so the scan is stopped even when the coroutine is cancelled
        // during the wait. The results are whatever arrived within the window, possibly none.
        try { delay(windowMs) } finally { scanner.stopScan(callback) }
        return found.values.toList()
    }

    /** Bond (shows the system confirm). Returns true once bonded or already bonded. */
    @SuppressLint("MissingPermission")
    suspend fun ensureBonded(mac: String, timeoutMs: Long = 30_000): Boolean {
        val adapter = manager?.adapter ?: return false
        val device = adapter.getRemoteDevice(mac)
        // An already bonded device returns true without registering a receiver or showing any
        // prompt.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true
        val bonded = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java)
                if (d?.address != mac) return
                // Only the final states complete the deferred. BOND_BONDING, or a missing extra
                // read as -1, leaves it pending, so the wait continues until a final state or the
                // timeout.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    BluetoothDevice.BOND_BONDED -> bonded.complete(true)
                    BluetoothDevice.BOND_NONE -> bonded.complete(false)
                }
            }
        }
        // The receiver is registered before createBond so a quick state broadcast is not missed.
        context.registerReceiver(receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            Context.RECEIVER_EXPORTED)
        return try {
            // If createBond refuses, the result is false at once. A timeout also gives false, and
            // the receiver is unregistered on every path.
            if (!device.createBond()) false
            else withTimeout(timeoutMs) { bonded.await() }
        } catch (e: TimeoutCancellationException) { false }
          finally { context.unregisterReceiver(receiver) }
    }

    /**
     * Was the device already companion-associated, matched by MAC or display name?
     */
    fun hasAssociation(mac: String, name: String?): Boolean = try {
        // Any exception, including a missing service, makes the answer false. The MAC is matched
        // ignoring case, and the display name is compared only when a name is given.
        val cdm = context.getSystemService(CompanionDeviceManager::class.java)
        cdm.myAssociations.any { assoc ->
            @Suppress("DEPRECATION")
            (assoc.deviceMacAddress?.toString().equals(mac, ignoreCase = true)) ||
                (name != null && assoc.displayName?.toString().equals(name, ignoreCase = true))
        }
    } catch (e: Exception) { false }

    /**
     * System device-chooser association. Suspends until the consent UI is handled and the
     * association is created or fails.
     */
    suspend fun associateViaChooser(
        launchConsent: suspend (IntentSender) -> Boolean,
    ): Boolean {
        val cdm = context.getSystemService(CompanionDeviceManager::class.java)
        // One BLE filter per generation, and setSingleDevice asks the chooser for a single device.
        val request = AssociationRequest.Builder().apply {
            Gen.entries.forEach {
                addDeviceFilter(BluetoothLeDeviceFilter.Builder()
                    .setScanFilter(ScanFilter.Builder()
                        .setServiceUuid(android.os.ParcelUuid(it.serviceUuid)).build())
                    .build())
            }
        }.setSingleDevice(true).build()
        // pending carries the consent IntentSender, or null once the outcome is already known.
        // created carries that outcome.
        val pending = CompletableDeferred<IntentSender?>()
        val created = CompletableDeferred<Boolean>()
        try {
            cdm.associate(request, context.mainExecutor,
                object : CompanionDeviceManager.Callback() {
                    override fun onAssociationPending(intentSender: IntentSender) {
                        pending.complete(intentSender)
                    }
                    override fun onAssociationCreated(associationInfo: AssociationInfo) {
                        BuzzLog.append("pairing", "companion association created (id ${associationInfo.id})", true)
                        pending.complete(null); created.complete(true)
                    }
                    override fun onFailure(error: CharSequence?) {
                        Log.w(TAG, "CDM association failed: $error")
                        BuzzLog.append("pairing", "companion association failed: $error", false)
                        pending.complete(null); created.complete(false)
                    }
                })
        } catch (e: Exception) {
            Log.w(TAG, "cdm.associate threw", e)
            BuzzLog.append("pairing", "companion association threw ${e.javaClass.simpleName}: ${e.message}", false)
            // A synchronous throw from associate ends the call here without waiting on either
            // deferred.
            return false
        }
        // A null sender means a callback already completed created, so its result is returned
        // without launching any UI.
        val sender = pending.await() ?: return created.await()
        // The caller's Boolean only matters as a fallback. If onAssociationCreated arrives within
        // 5,000 ms its true wins even when consentOk is false, and onFailure in that window gives
        // false.
        val consentOk = launchConsent(sender)
        // Give the association a short grace to be reported; otherwise fall back to the
        // consent result.
        return withTimeoutOrNull(5_000) { created.await() } ?: consentOk
    }
}
