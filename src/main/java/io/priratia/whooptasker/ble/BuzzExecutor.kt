/*
 * Runs one short-lived GATT session with a band identified by MAC: get the adapter, connect,
 * discover services, look up the service and command characteristic named by the Gen, write one
 * frame, then close. The GATT callback signals the suspended caller through three
 * CompletableDeferred values, which the coroutine awaits in the fixed order connect, discover,
 * write. One withTimeout bounds the whole sequence. Every outcome, including exceptions surfacing
 * from the deferreds, is mapped to a BuzzResult tagged with the Stage where it stopped.
 */
package io.priratia.whooptasker.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import io.priratia.whooptasker.protocol.Gen
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Connects to the band, writes one command frame, closes the connection, and
 * reports exactly what happened.
 *
 * The result distinguishes a LINK failure (connect/discover/timeout, before any
 * write) from a WRITE-ACK failure. Writes use WRITE_TYPE_DEFAULT (with response),
 * so onCharacteristicWrite means the write was acknowledged; it does not prove
 * the band executed the command.
 */
object BuzzExecutor {

    private const val TAG = "BuzzExecutor"
    /**
     * One budget for the whole session, connect through write acknowledgement, not per step; the
     * timeout message divides it by 1000 to show 15s.
     */
    private const val TIMEOUT_MS = 15_000L

    enum class Stage { BLUETOOTH_OFF, CONNECT, DISCOVER, SERVICE_MISSING, WRITE, TIMEOUT, PERMISSION }

    sealed interface BuzzResult {
        data object Ok : BuzzResult
        data class Failed(val stage: Stage, val detail: String) : BuzzResult
    }

    /** Carries a callback failure out of the awaited deferreds with its BLE stage. */
    private class StageException(val stage: Stage, val msg: String) : Exception(msg)

    /**
     * Expected failures come back as Failed rather than being thrown; Ok is returned only after
     * the write callback reports success.
     */
    suspend fun buzz(context: Context, mac: String, frame: ByteArray, gen: Gen): BuzzResult {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return BuzzResult.Failed(Stage.BLUETOOTH_OFF, "Bluetooth is off")
        /**
         * A missing adapter and a disabled adapter both give the same BLUETOOTH_OFF result.
         */
        if (!adapter.isEnabled) return BuzzResult.Failed(Stage.BLUETOOTH_OFF, "Bluetooth is off")

        val device = try {
            // A malformed address throws IllegalArgumentException here; it is reported under
            // CONNECT although no link was attempted.
            adapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            return BuzzResult.Failed(Stage.CONNECT, "bad MAC $mac")
        }

        // Stage signals: each completes when the corresponding GATT step
        // succeeds, and completes EXCEPTIONALLY if the connection dies first, so
        // a mid-operation disconnect fails loudly instead of stalling to TIMEOUT.
        val connected = CompletableDeferred<Unit>()
        val discovered = CompletableDeferred<Unit>()
        val written = CompletableDeferred<Unit>()

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // All three signals fail with one shared exception; completeExceptionally does
                // nothing to a deferred that already completed, so steps that succeeded keep their
                // result.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    val e = StageException(Stage.CONNECT, "connection error status=$status")
                    connected.completeExceptionally(e)
                    discovered.completeExceptionally(e)
                    written.completeExceptionally(e)
                    return
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> { if (!connected.isCompleted) connected.complete(Unit) }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        val e = StageException(Stage.CONNECT, "disconnected mid-operation")
                        if (!connected.isCompleted) connected.completeExceptionally(e)
                        if (!discovered.isCompleted) discovered.completeExceptionally(e)
                        if (!written.isCompleted) written.completeExceptionally(e)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // The failure is rethrown by discovered.await() in the coroutine and caught below
                // as a StageException.
                if (status == BluetoothGatt.GATT_SUCCESS) discovered.complete(Unit)
                else discovered.completeExceptionally(StageException(Stage.DISCOVER, "discovery status=$status"))
            }

            override fun onCharacteristicWrite(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
            ) {
                // Success means the write request was acknowledged, not that the command ran.
                if (status == BluetoothGatt.GATT_SUCCESS) written.complete(Unit)
                else written.completeExceptionally(StageException(Stage.WRITE, "write status=$status"))
            }
        }

        var gatt: BluetoothGatt? = null
        return try {
            withTimeout(TIMEOUT_MS) {
                // gatt lives outside the timeout block so the finally clause can still close it
                // after a timeout or an early return.
                gatt = device.connectGatt(context, /* autoConnect = */ false, callback, BluetoothDevice.TRANSPORT_LE)
                    ?: return@withTimeout BuzzResult.Failed(Stage.CONNECT, "connectGatt returned null")

                connected.await()

                // A false return means no discovery started and no callback will come, so this
                // returns at once instead of waiting out the timeout.
                if (!gatt!!.discoverServices()) {
                    return@withTimeout BuzzResult.Failed(Stage.DISCOVER, "discoverServices() refused")
                }
                discovered.await()

                val service = gatt!!.getService(gen.serviceUuid)
                    ?: return@withTimeout BuzzResult.Failed(
                        Stage.SERVICE_MISSING, "service ${gen.serviceUuid} not found (generation auto-detection wrong?)"
                    )
                val cmd = service.getCharacteristic(gen.cmdToUuid)
                    ?: return@withTimeout BuzzResult.Failed(Stage.SERVICE_MISSING, "cmd characteristic not found")

                val status = gatt!!.writeCharacteristic(cmd, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                // A rejected call queues nothing, so no onCharacteristicWrite would follow and
                // awaiting would only end in TIMEOUT.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return@withTimeout BuzzResult.Failed(Stage.WRITE, "writeCharacteristic() status=$status")
                }
                written.await()
                BuzzResult.Ok
            }
        } catch (e: TimeoutCancellationException) {
            // Thrown by withTimeout once TIMEOUT_MS passes, whichever await is pending at that
            // moment.
            BuzzResult.Failed(
                Stage.TIMEOUT,
                "no response in ${TIMEOUT_MS / 1000}s (band out of range, or write silently dropped on an unbonded link)"
            )
        } catch (e: StageException) {
            // Carries the stage and message set inside the callback, rethrown through await.
            BuzzResult.Failed(e.stage, e.msg)
        } catch (e: SecurityException) {
            // Raised by Bluetooth calls when the runtime connect permission has not been granted.
            BuzzResult.Failed(Stage.PERMISSION, "missing BLUETOOTH_CONNECT")
        } finally {
            try {
                // Runs on every exit path; a failing close is only logged so it cannot replace the
                // result already chosen.
                gatt?.close()
            } catch (e: Exception) {
                Log.w(TAG, "gatt.close() failed", e)
            }
        }
    }
}
