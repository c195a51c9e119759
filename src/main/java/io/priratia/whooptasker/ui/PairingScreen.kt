/*
 * Renders the strap pairing and haptics-test screen from the state flow of MainViewModel.
 * Everything waits on Bluetooth and notification permissions. Once they are granted, a
 * LaunchedEffect refreshes the view model and loads candidate straps. The screen then shows the
 * paired strap and its bonded, background-access and protocol status, buzz test buttons whose
 * pattern codes depend on ui.gen, a loop lab shown only for GEN5, and other candidates to pair.
 * Strap actions call back into the view model, and the new state comes back through the collected
 * flow, which recomposes the screen.
 */
package io.priratia.whooptasker.ui

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import io.priratia.whooptasker.R
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.protocol.WhoopCommands
import io.priratia.whooptasker.ui.theme.WhoopLabel
import io.priratia.whooptasker.ui.theme.WhoopGreen
import io.priratia.whooptasker.ui.theme.WhoopTextSecondary

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun PairingScreen(viewModel: MainViewModel) {
    // collectAsState recomposes this function on each emission, and every branch below reads from
    // this one ui snapshot.
    val ui by viewModel.state.collectAsState()
    // The three permissions are requested as one group, and allPermissionsGranted turns true only
    // when all three are held.
    val permissions = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS,
        ),
    )

    // The effect is keyed on the granted flag, so it runs on first composition and again whenever
    // the flag flips. If permissions are already held at launch, loading starts at once. A flip to
    // false reruns the effect but does nothing.
    LaunchedEffect(permissions.allPermissionsGranted) {
        if (permissions.allPermissionsGranted) {
            viewModel.refresh()
            viewModel.loadCandidates()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (!permissions.allPermissionsGranted) {
            Card {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Bluetooth and notification permissions are needed to reach the strap.")
                    Button(
                        onClick = { permissions.launchMultiplePermissionRequest() },
                    ) { Text("GRANT PERMISSIONS") }
                }
            }
            // Returning from the Column lambda skips all content below, so the device controls
            // never render until every permission is granted.
            return@Column
        }

        SetupChecks(viewModel)

        Image(
            painter = painterResource(R.drawable.whoop_strap),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp)
                .padding(vertical = 4.dp),
        )

        // This is the candidate whose MAC matches the saved strap. It is null when that strap is
        // not in the loaded candidate list, and RECONNECT stays disabled in that case.
        val paired = ui.candidates.firstOrNull { it.mac == ui.deviceMac }
        if (ui.deviceMac != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    WhoopLabel(
                        text = if (ui.deviceConnected) "Connected to" else "Paired strap",
                        color = if (ui.deviceConnected) WhoopGreen else WhoopTextSecondary,
                    )
                    Text(
                        ui.deviceName ?: "WHOOP",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp,
                    )
                    // The non-null assertion is reached only inside the deviceMac != null branch
                    // above.
                    Text(
                        ui.deviceMac!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = WhoopTextSecondary,
                    )
                }
                // RECONNECT goes through the same pick call as the PAIR buttons, just with the
                // already-saved candidate.
                OutlinedButton(
                    onClick = { paired?.let { viewModel.pick(it) } },
                    enabled = paired != null && !ui.busy,
                ) { Text("RECONNECT") }
            }
            // The three status facts are joined into a single line, for example "Bonded ·
            // Background access enabled · WHOOP 4.0 protocol".
            Text(
                text = listOf(
                    if (ui.deviceBonded) "Bonded" else "NOT bonded — buzzes will be silently dropped",
                    if (ui.deviceAssociated) "Background access enabled"
                    else "Background access not set up — buzzes use the inline fallback",
                    if (ui.gen == Gen.GEN5) "WHOOP 5.0 protocol (experimental)" else "WHOOP 4.0 protocol",
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = WhoopTextSecondary,
            )
        } else {
            WhoopLabel("No strap paired")
            Text(
                "Pick your WHOOP below. It's normally already known to the phone via the " +
                    "official app — no scan needed.",
                style = MaterialTheme.typography.bodySmall,
                color = WhoopTextSecondary,
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        WhoopLabel("Test haptics")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The pattern codes behind each button differ between the two generations.
            val buzzButtons = if (ui.gen == Gen.GEN5) {
                // Going by the GEN5 hint below, where N gives N + 1 pulses, ALARM sends 4 (five
                // pulses) and DOUBLE sends 1 (two pulses).
                listOf(
                    0 to "SINGLE",
                    4 to "ALARM",
                    1 to "DOUBLE",
                )
            } else {
                // On the 4.0 protocol the codes 0, 1 and 2 map straight to single, alarm and
                // double, matching the Tasker hint shown under the buttons.
                listOf(
                    0 to "SINGLE",
                    1 to "ALARM",
                    2 to "DOUBLE",
                )
            }
            // Each pair is destructured into code and label. weight(1f) splits the row into three
            // equal buttons, and maxLines = 1 keeps the labels from wrapping.
            buzzButtons.forEach { (pattern, label) ->
                Button(
                    onClick = { viewModel.testBuzz(pattern) },
                    modifier = Modifier.weight(1f),
                    enabled = ui.deviceMac != null && !ui.busy,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                ) { Text(label, fontSize = 12.sp, letterSpacing = 1.sp, maxLines = 1) }
            }
        }
        // Like the buzz buttons, this needs a saved MAC and no operation in progress. It is also
        // the way to end a continuous loop from the loop lab.
        OutlinedButton(
            onClick = { viewModel.stopHaptics() },
            modifier = Modifier.fillMaxWidth(),
            enabled = ui.deviceMac != null && !ui.busy,
        ) { Text("STOP HAPTICS") }
        // The hint text switches with the generation so the listed numbers match the codes behind
        // the buttons above.
        Text(
            text = if (ui.gen == Gen.GEN5)
                "Tasker patterns: N buzzes N + 1 pulses (0–6, same numbers as the loop lab) · omit for a double"
            else
                "Tasker patterns: 0 single · 1 alarm until you tap the strap · 2 double",
            style = MaterialTheme.typography.bodySmall,
            color = WhoopTextSecondary,
        )

        if (ui.gen == Gen.GEN5) {
            // One button per repeat byte; 7 keeps buzzing until haptics are stopped.
            WhoopLabel("Loop lab (WHOOP 5)")
            // The repeat values 0 to 7 are laid out as two rows of four buttons.
            listOf(listOf(0, 1, 2, 3), listOf(4, 5, 6, 7)).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { loop ->
                        OutlinedButton(
                            onClick = { viewModel.testGen5Loop(loop) },
                            modifier = Modifier.weight(1f),
                            enabled = ui.deviceMac != null && !ui.busy,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                        ) {
                            // Only the value equal to WhoopCommands.GEN5_CONTINUOUS_LOOP gets the
                            // ∞ mark, tying the label to the same constant the command side uses.
                            Text(if (loop == WhoopCommands.GEN5_CONTINUOUS_LOOP) "$loop ∞" else "$loop", fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }
            Text(
                "Sends a raw Maverick buzz with that repeat byte; results land in the Log " +
                    "tab. 7 buzzes continuously — end it with Stop Haptics.",
                style = MaterialTheme.typography.bodySmall,
                color = WhoopTextSecondary,
            )
        }

        // The saved strap is dropped from this list because it already has its own block with
        // RECONNECT above.
        val others = ui.candidates.filterNot { it.mac == ui.deviceMac }
        // The section shows when other straps exist or when nothing is paired. An unpaired user
        // therefore always sees a heading, plus the "None found" hint if the list is empty.
        if (others.isNotEmpty() || ui.deviceMac == null) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            WhoopLabel(if (ui.deviceMac == null) "Available straps" else "Other straps")
            // The hint appears only when there is nothing to list, which, by the condition above,
            // happens only while no strap is paired.
            if (others.isEmpty()) {
                Text(
                    "None found. Is Bluetooth on and the strap set up in the official WHOOP app?",
                    style = MaterialTheme.typography.bodySmall,
                    color = WhoopTextSecondary,
                )
            }
            others.forEach { c ->
                Card {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(c.name, fontWeight = FontWeight.SemiBold)
                            // Connected candidates get a " · connected" suffix after the MAC, for
                            // example "AA:BB:… · connected".
                            Text(
                                c.mac + if (c.connected) " · connected" else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = WhoopTextSecondary,
                            )
                        }
                        // PAIR depends only on busy, not on a saved MAC, so it can replace an
                        // existing pairing.
                        Button(onClick = { viewModel.pick(c) }, enabled = !ui.busy) {
                            Text("PAIR")
                        }
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // REFRESH reloads the known candidates without a radio scan and is never disabled,
            // even while busy.
            TextButton(onClick = { viewModel.loadCandidates() }) { Text("REFRESH") }
            // Scanning is disabled while a scan is running so this button cannot start a second
            // one. The label warns that the band must be free before scanning.
            TextButton(onClick = { viewModel.scanForCandidates() }, enabled = !ui.scanning) {
                Text(
                    if (ui.scanning) "SCANNING…" else "SCAN (BAND MUST BE FREE)",
                    color = WhoopTextSecondary, letterSpacing = 1.5.sp,
                )
            }
            // One spinner covers both scanning and busy operations, so it stays visible while
            // either is true.
            if (ui.scanning || ui.busy) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(18.dp),
                    color = WhoopGreen,
                )
            }
        }
    }
}
