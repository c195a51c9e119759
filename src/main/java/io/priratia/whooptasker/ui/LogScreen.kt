/*
 * Shows the view model's activity log as a list under a header with a Clear button. The log is
 * collected as Compose state, so publishing a new list from the view model redraws this screen.
 * Clearing goes through the view model rather than editing the list here. Each entry shows its
 * formatted time above its detail text, coloured by what the detail contains.
 */
package io.priratia.whooptasker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.priratia.whooptasker.ui.theme.Amber
import io.priratia.whooptasker.ui.theme.TextPrimary
import io.priratia.whooptasker.ui.theme.WhoopDanger
import io.priratia.whooptasker.ui.theme.WhoopGreen
import io.priratia.whooptasker.ui.theme.WhoopLabel
import io.priratia.whooptasker.ui.theme.WhoopTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LogScreen(viewModel: MainViewModel) {
    val entries by viewModel.log.collectAsState()
    // The formatter is rebuilt on every recomposition. Locale.UK keeps month abbreviations English
    // whatever the device language, while the time zone stays the device default.
    val fmt = SimpleDateFormat("dd MMM HH:mm:ss", Locale.UK)
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WhoopLabel("Recent activity")
            TextButton(
                onClick = { viewModel.clearLog() },
                enabled = entries.isNotEmpty(),
            ) {
                Text(
                    "Clear",
                    color = Amber,
                )
            }
        }
        // The hint sits above the list, which is still composed and simply holds no items.
        if (entries.isEmpty()) {
            Text(
                "Nothing yet. Test buzzes and Tasker broadcasts land here.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No key is passed, so rows are tracked by position in the list.
            items(entries) { entry ->
                val ts = fmt.format(Date(entry.timeMillis))
                // Error prefixes are tested first, so a detail starting with "FAIL" that also
                // contains "status=" stays red. All matches are case-sensitive.
                val color = when {
                    entry.detail.startsWith("ERROR") -> WhoopDanger
                    entry.detail.startsWith("FAIL") -> WhoopDanger
                    entry.detail.contains("status=") -> WhoopGreen
                    else -> TextPrimary
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        ts,
                        style = MaterialTheme.typography.labelSmall,
                        color = WhoopTextSecondary,
                    )
                    Text(
                        entry.detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = color,
                    )
                }
            }
        }
    }
}
