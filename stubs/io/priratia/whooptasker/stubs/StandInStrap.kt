/*
 * Stand-in for the WHOOP strap: a device, so it is not rebuilt here. It plays the strap through
 * Robolectric's Bluetooth shadows so that the app's own Bluetooth code runs against it: the phone
 * knows it (bonded or connected), it advertises to a BLE scan, it bonds, it is offered by the
 * companion chooser, and it acknowledges the frames the app writes and keeps them.
 * Compiled for the tests and the start only.
 */
package io.priratia.whooptasker.stubs

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.companion.AssociationRequest
import android.companion.CompanionDeviceManager
import android.content.Intent
import io.priratia.whooptasker.protocol.Gen
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCompanionDeviceManager

class StandInStrap(
    val gen: Gen,
    val mac: String = "C8:2B:96:00:00:0${gen.ordinal + 4}",
    val name: String = if (gen == Gen.GEN5) "WHOOP 5.0 5A0001" else "WHOOP 4A0001",
) {
    /** A write is answered with this status; anything but success refuses it. */
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    /** The link drops right after the app connects. */
    var dropsLink = false
    /** Out of range: a connection attempt is never answered. */
    var outOfRange = false
    /** The bond request ends in BOND_NONE. */
    var refusesBond = false

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)
    private val gatts = CopyOnWriteArrayList<BluetoothGatt>()

    /** Every frame the strap has received, oldest first (the app writes one per connection). */
    val received: List<ByteArray> get() = gatts.mapNotNull { shadowOf(it).latestWrittenBytes }

    init {
        straps[mac] = this
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            gatts += gatt
            shadowOf(gatt).addDiscoverableService(service())
            shadowOf(gatt).setWriteCharacteristicResult(writeStatus)
            when {
                outOfRange -> Unit
                dropsLink -> shadowOf(gatt).run { notifyConnection(mac); notifyDisconnection(mac) }
                else -> shadowOf(gatt).notifyConnection(mac)
            }
        }
    }

    /** The phone knows the strap: bonded, or (as when another app holds it) only connected. */
    fun knownToPhone(bonded: Boolean = true): StandInStrap = apply {
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        } else {
            shadowOf(app.getSystemService(BluetoothManager::class.java))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        }
    }

    /** The strap comes into range and answers the connection attempt the app is waiting on. */
    fun comeIntoRange() {
        outOfRange = false
        repeat(500) { if (gatts.isEmpty()) Thread.sleep(10) }
        gatts.forEach { shadowOf(it).notifyConnection(mac) }
    }

    /** The strap advertises its generation's service and its name to a BLE scan. */
    fun advertise(): StandInStrap = apply {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(gen.serviceUuid.leastSignificantBits).putLong(gen.serviceUuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        shadowOf(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L))
    }

    /** The person answers the companion chooser that [activity] shows for this strap. */
    fun answerChooser(activity: Activity, accept: Boolean) {
        val cdm = app.getSystemService(CompanionDeviceManager::class.java)
        val shadowCdm = Shadow.extract<ShadowCompanionDeviceManager>(cdm)
        val callback = shadowCdm.lastAssociationCallback
        if (accept) {
            shadowCdm.addAssociation(mac)
            callback.onAssociationCreated(cdm.myAssociations.last())
        } else {
            callback.onFailure("user cancelled")
        }
        val request = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(
            request.requestCode, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun service() = BluetoothGattService(gen.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(gen.cmdToUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    }

    companion object {
        internal val straps = mutableMapOf<String, StandInStrap>()
    }
}

/** Bonding with a stand-in strap: it bonds (or refuses) and the system's broadcast follows. */
@Implements(BluetoothDevice::class)
class ShadowStrapDevice : ShadowBluetoothDevice() {
    @RealObject lateinit var real: BluetoothDevice

    @Implementation
    override fun createBond(): Boolean {
        val strap = StandInStrap.straps[real.address] ?: return super.createBond()
        val state = if (strap.refusesBond) BluetoothDevice.BOND_NONE else BluetoothDevice.BOND_BONDED
        // Real bonding first reports BOND_BONDING and ends asynchronously. Here the state jumps
        // straight to BONDED or NONE, and its one broadcast is sent at once.
        setBondState(state)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, real).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
        return true
    }
}

/** The companion chooser: associate() offers it; [StandInStrap.answerChooser] answers it. */
@Implements(CompanionDeviceManager::class)
class ShadowStrapCompanion : ShadowCompanionDeviceManager() {
    @Implementation
    override fun associate(request: AssociationRequest, executor: Executor, callback: CompanionDeviceManager.Callback) {
        super.associate(request, executor, callback)
        val app = RuntimeEnvironment.getApplication()
        val chooser = PendingIntent.getActivity(app, 0, Intent("android.companion.CHOOSER"), PendingIntent.FLAG_IMMUTABLE)
        executor.execute { callback.onAssociationPending(chooser.intentSender) }
    }
}
