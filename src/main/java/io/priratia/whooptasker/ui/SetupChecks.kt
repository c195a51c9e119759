/*
 * Shows a card listing only the setup prerequisites that currently fail, using flags from the view
 * model's state. Each time the screen resumes it asks the view model to refresh, then builds four
 * checks from that state and drops the ones that pass. Each remaining row has a button: most open
 * a system settings screen, while the association row sets a local flag that shows a confirmation
 * dialog. Confirming that dialog clears the flag and then calls associateViaChooser.
 */
package io.priratia.whooptasker.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.priratia.whooptasker.ui.theme.WhoopLabel
import io.priratia.whooptasker.ui.theme.WhoopGreen
import io.priratia.whooptasker.ui.theme.WhoopTextSecondary

/**
 * Prerequisite checks surfaced on the setup screen: Bluetooth on, notification
 * permission granted (the background buzz service needs it), the OS not
 * battery-optimising the app, and companion association. The association item is
 * optional — failing it makes background buzzes use the inline fallback instead
 * of the service path. Only failing checks are shown; nothing renders when all
 * of them pass.
 */
@Composable
fun SetupChecks(viewModel: MainViewModel) {
    // collectAsState recomposes this function on every new state, so a row disappears as soon as
    // the refreshed flag turns true.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so an open dialog is lost if the composition is
    // recreated, such as on rotation.
    var showAssociateDialog by remember { mutableStateOf(false) }

    // Re-check whenever the screen resumes, e.g. after returning from a system
    // settings screen.
    LifecycleResumeEffect(Unit) {
        // This runs on the first resume and again after each return from the settings screens
        // launched below, so a fix the user just made is picked up.
        viewModel.refresh()
        // LifecycleResumeEffect requires this block; it is empty because nothing needs undoing on
        // pause.
        onPauseOrDispose { }
    }

    // The flag is cleared by outside taps, Cancel and Continue. Continue clears it before
    // association starts, so the dialog never stays open behind the system chooser.
    if (showAssociateDialog) {
        AlertDialog(
            onDismissRequest = { showAssociateDialog = false },
            title = { Text("Associate Whoop with this app?") },
            text = {
                Text(
                    "Picks the connected Whoop from a system list and associates it with " +
                        "Whoop Tasker. Unlocks the reliable background buzz — requires the " +
                        "band to be present, bonded and advertising.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showAssociateDialog = false
                    viewModel.associateViaChooser()
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { showAssociateDialog = false }) { Text("Cancel") }
            },
        )
    }

    /** One row in the setup panel: whether the check passes, its label, and the
     *  optional action that fixes it. */
    data class Check(
        val ok: Boolean,
        val label: String,
        val fixLabel: String,
        val fix: (() -> Unit)?,
    )

    // The order of insertion is the order the rows are displayed.
    val checks = buildList {
        add(
            Check(
                ok = state.bluetoothOn,
                label = "Bluetooth is on",
                fixLabel = "Turn on",
                fix = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
            ),
        )
        /**
         * EXTRA_APP_PACKAGE makes the settings screen open on this app's own notification page
         * instead of a general list.
         */
        add(
            Check(
                ok = state.notificationsEnabled,
                label = "Notifications allowed (needed for the background buzz service)",
                fixLabel = "Settings",
                fix = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
            ),
        )
        /**
         * The package: URI names which app the system exemption prompt is for.
         */
        add(
            Check(
                ok = state.batteryUnrestricted,
                label = "Battery optimisation disabled (stops the system killing background buzzes)",
                fixLabel = "Disable",
                fix = {
                    // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS opens the system
                    // "allow this app to ignore battery optimisations?" dialog
                    // for this package — one-tap fix.
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}"),
                    )
                    context.startActivity(intent)
                },
            ),
        )
        /**
         * A null deviceMac counts as passing. With no device recorded, the row is hidden whatever
         * deviceAssociated says; with a MAC set and deviceAssociated false, the row shows.
         */
        add(
            Check(
                ok = state.deviceMac == null || state.deviceAssociated,
                label = "Companion association — optional; makes background buzzes use the " +
                    "reliable service path instead of the inline fallback",
                fixLabel = "Set up",
                fix = { showAssociateDialog = true },
            ),
        )
    }
    // For example, if only Bluetooth is off, broken holds one check and the card shows a single
    // row.
    val broken = checks.filterNot { it.ok }
    // With all four passing, the function returns before the Card, so nothing is drawn at all.
    if (broken.isEmpty()) return

    Card {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            WhoopLabel("Setup needed")
            broken.forEach { check ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all width the button does not take, so long
                    // labels wrap and the button stays at the row's end.
                    Text(
                        "✗  ${check.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = WhoopTextSecondary,
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                    )
                    // Every check built above supplies a fix, but the type allows null, and such a
                    // row would show only its label.
                    if (check.fix != null) {
                        TextButton(onClick = check.fix) {
                            // Labels are shown uppercased, so "Set up" displays as "SET UP".
                            Text(check.fixLabel.uppercase(), letterSpacing = 1.5.sp, color = WhoopGreen)
                        }
                    }
                }
            }
        }
    }
}
