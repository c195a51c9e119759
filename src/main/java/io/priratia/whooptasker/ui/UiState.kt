/*
 * Describes what the UI shows as one immutable value: the device's identity and link flags, system
 * setting flags, pairing input and progress flags, and an optional message.
 */
package io.priratia.whooptasker.ui

import io.priratia.whooptasker.pairing.PairingManager
import io.priratia.whooptasker.protocol.Gen

/**
 * Every field has a default, so UiState() is the starting state, and copy can change single
 * fields.
 */
data class UiState(
    val deviceMac: String? = null,
    val deviceName: String? = null,
    val deviceBonded: Boolean = false,
    val deviceConnected: Boolean = false,
    val deviceAssociated: Boolean = false,
    val bluetoothOn: Boolean = false,
    val notificationsEnabled: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val gen: Gen = Gen.GEN4,
    val token: String = "",
    val candidates: List<PairingManager.Candidate> = emptyList(),
    val busy: Boolean = false,
    val scanning: Boolean = false,
    val message: String? = null,
)
