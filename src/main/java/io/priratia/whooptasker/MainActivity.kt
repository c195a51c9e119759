/*
 * Hosts the app's single screen: a tab row over the pairing, Tasker and log screens, with an
 * outcome message card above the selected tab, all reading one MainViewModel. The view model
 * cannot launch the system's companion chooser on its own, so onCreate gives it a suspending
 * consentLauncher. That launcher starts the chooser's IntentSender through an activity-result
 * launcher and suspends until that launcher's callback completes consentResult. The launcher is
 * registered as a field so it exists before the activity starts, and the consent lambda is
 * reassigned on each onCreate, so a recreated activity replaces the one the longer-lived view
 * model held.
 */
package io.priratia.whooptasker

import android.content.IntentSender
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.priratia.whooptasker.ui.LogScreen
import io.priratia.whooptasker.ui.MainViewModel
import io.priratia.whooptasker.ui.PairingScreen
import io.priratia.whooptasker.ui.TaskerScreen
import io.priratia.whooptasker.ui.theme.WhoopTaskerTheme
import kotlinx.coroutines.CompletableDeferred

/** The three tabs, Pairing, Tasker and Log, over one [MainViewModel]. */
class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity's view-model store, so the same instance outlives recreation such as
     * rotation while the activity does not.
     */
    private val viewModel: MainViewModel by viewModels()

    /** Completed with the outcome of the companion chooser that is showing, if any. */
    private var consentResult: CompletableDeferred<Boolean>? = null

    /**
     * True only for RESULT_OK, so a cancelled or dismissed chooser completes with false; when no
     * request is pending, the null check ignores the result.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        consentResult?.complete(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each call stores a fresh deferred before launching, so the callback completes the
        // request launched most recently.
        viewModel.consentLauncher = { sender: IntentSender ->
            val result = CompletableDeferred<Boolean>().also { consentResult = it }
            consent.launch(IntentSenderRequest.Builder(sender).build())
            result.await()
        }
        setContent {
            WhoopTaskerTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // rememberSaveable keeps the selected index (0 Pairing, 1 Tasker, 2 Log)
                    // across recreation.
                    var tab by rememberSaveable { mutableIntStateOf(0) }
                    val message = viewModel.state.collectAsState().value.message
                    Column {
                        TabRow(selectedTabIndex = tab) {
                            listOf(R.string.tab_pairing, R.string.tab_tasker, R.string.tab_log).forEachIndexed { i, label ->
                                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(label)) })
                            }
                        }
                        // The view model's outcome messages (scan, pairing, buzz, association).
                        if (message != null) {
                            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    TextButton(onClick = viewModel::dismissMessage) { Text("OK") }
                                }
                            }
                        }
                        // Any index other than 0 or 1 shows the log screen.
                        when (tab) {
                            0 -> PairingScreen(viewModel)
                            1 -> TaskerScreen(viewModel)
                            else -> LogScreen(viewModel)
                        }
                    }
                }
            }
        }
    }
}
