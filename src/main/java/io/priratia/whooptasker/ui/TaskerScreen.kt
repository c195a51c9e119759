/*
 * Renders the Tasker setup screen from the view model's state flow. It shows three cards: one of
 * copyable Send Intent values, one with the token, a reveal toggle and a regenerate button, and
 * one listing patterns whose wording depends on the strap generation. Two local flags,
 * tokenRevealed and confirmRegen, survive recomposition via remember. confirmRegen opens a dialog
 * that calls viewModel.regenerateToken only on confirm. LabelledValue draws each label/value pair
 * and is clickable only when given a tap handler.
 */
package io.priratia.whooptasker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.tasker.TaskerReceiver
import io.priratia.whooptasker.ui.theme.WhoopLabel

/**
 * Shown and copied verbatim as the Package field; it is a literal, not read from the context, so a
 * package rename has to change it here too.
 */
private const val PACKAGE = "io.priratia.whooptasker"

@Composable
fun TaskerScreen(viewModel: MainViewModel) {
    // collectAsState recomposes the screen whenever state changes, so a regenerated token appears
    // in both the Extra row and the token card at once.
    val state by viewModel.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // One flag drives both the Extra row and the token card, so tapping the token text masks or
    // unmasks both displays together.
    var tokenRevealed by remember { mutableStateOf(false) }
    var confirmRegen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Fire a buzz from Tasker with System → Send Intent. Tap any value to copy it.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LabelledValue("Action", TaskerReceiver.ACTION_BUZZ) {
                    clipboard.setText(AnnotatedString(TaskerReceiver.ACTION_BUZZ))
                }
                LabelledValue("Package", PACKAGE) {
                    clipboard.setText(AnnotatedString(PACKAGE))
                }
                // The displayed value is masked unless revealed, but the tap handler below always
                // copies the real token, so copying works without revealing it; with token "abc"
                // the clipboard gets "token:abc".
                LabelledValue(
                    "Extra",
                    if (tokenRevealed) "token:${state.token}" else "token:••••••••  (tap to copy)",
                ) {
                    clipboard.setText(AnnotatedString("token:${state.token}"))
                }
                LabelledValue("Extra (optional)", "pattern:1") {
                    clipboard.setText(AnnotatedString("pattern:1"))
                }
                // Passing null makes this row plain text with no click handling.
                LabelledValue("Target", "Broadcast Receiver", onTap = null)
            }
        }

        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WhoopLabel("Token")
                Text(
                    "Broadcasts without this per-install secret are ignored, " +
                        "so nothing else on the phone can buzz your strap. Package must be " +
                        "set in Tasker too — the app rejects broadcasts that aren't " +
                        "explicitly targeted at it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // SelectionContainer lets the text be long-pressed and selected as well as toggled
                // by tap; while masked, a selection holds only the dots.
                SelectionContainer {
                    Text(
                        text = if (tokenRevealed) state.token else "•".repeat(32),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clickable { tokenRevealed = !tokenRevealed },
                    )
                }
                TextButton(onClick = { confirmRegen = true }) { Text("Regenerate token") }
            }
        }

        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                WhoopLabel("Patterns")
                // The same pattern number means different buzzes per generation. On GEN5,
                // pattern:N gives N+1 pulses, so pattern:1 is the double buzz. Otherwise 1 buzzes
                // until acked and 2 is the double buzz, so a Tasker profile moved between straps
                // changes behaviour.
                if (state.gen == Gen.GEN5) {
                    Text(
                        "pattern:N — N + 1 pulses, N from 0 to 6. Same numbers as " +
                            "the loop lab on the Pairing tab.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("pattern:0 — a single pulse", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "pattern:1 — a quick double buzz (the default when omitted)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text("pattern:0 — a quick buzz", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "pattern:1 — buzzes until acked by tapping the strap " +
                            "(good for calls)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "pattern:2 — a quick double buzz (the default when omitted)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "Rapid repeats are rate-limited (~1.5 s). Rejections and " +
                        "failures show up in the Log tab.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Composed outside the Column so it overlays the whole screen. Dismissing by tapping outside,
    // by Cancel or by Regenerate all clear confirmRegen. Only Regenerate calls regenerateToken,
    // before closing.
    if (confirmRegen) {
        AlertDialog(
            onDismissRequest = { confirmRegen = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.regenerateToken()
                    confirmRegen = false
                }) { Text("Regenerate") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRegen = false }) { Text("Cancel") }
            },
            title = { Text("Regenerate token?") },
            text = {
                Text(
                    "The old token stops working immediately, and every " +
                        "Tasker profile using the token must be updated with the new one.",
                )
            },
        )
    }
}

/**
 * Stacks a WhoopLabel caption above a monospace value. onTap has no default, so every caller must
 * pass a handler or an explicit null for a read-only row.
 */
@Composable
private fun LabelledValue(label: String, value: String, onTap: (() -> Unit)?) {
    Column(
        Modifier.let { if (onTap != null) it.clickable(onClick = onTap) else it },
    ) {
        WhoopLabel(label)
        Text(
            value,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
