package io.priratia.whooptasker.tasker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import io.priratia.whooptasker.ble.BuzzExecutor
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.data.BuzzLog
import io.priratia.whooptasker.protocol.WhoopCommands
import io.priratia.whooptasker.service.BuzzService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives the Tasker broadcast with action = [ACTION_BUZZ] and the extras
 * `pattern` and `token`.
 *
 * Security: any app on the phone can send this broadcast, so it is gated by
 * requiring the broadcast to be explicitly targeted at our package, by the
 * token check, and by a rate-limit so a chatty Tasker project can't spam
 * buzzes.
 */
class TaskerReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "TaskerReceiver"

        const val ACTION_BUZZ = "io.priratia.whooptasker.BUZZ"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_PATTERN = "pattern"

        /** Minimum spacing between accepted buzzes. A Tasker event firing in a loop shouldn't be able to buzz the strap forever. */
        private const val MIN_INTERVAL_MS = 1500L

        /**
         * Uses [SystemClock.elapsedRealtime] rather than [System.currentTimeMillis]:
         * the rate limit only cares about "how long ago relative to now", so
         * changes to the wall clock or time zone don't affect it.
         */
        @Volatile private var lastAcceptedElapsedMs = 0L
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions routed to this receiver are ignored without logging.
        if (intent.action != ACTION_BUZZ) return

        // Only accept broadcasts explicitly targeted at this app, by package or component.
        if (intent.`package` != context.packageName &&
            intent.component?.packageName != context.packageName
        ) {
            Log.w(TAG, "rejected: not explicitly targeted at this app")
            BuzzLog.append("receiver", "rejected: broadcast not targeted at package (set Package in Tasker)", ok = false)
            return
        }

        val expectedToken = AppSettings(context).getOrCreateToken()
        val provided = intent.getStringExtra(EXTRA_TOKEN)
        // The explicit null check means a missing token is always rejected, whatever value the
        // stored token has.
        if (provided == null || provided != expectedToken) {
            Log.w(TAG, "rejected: missing/incorrect token")
            BuzzLog.append("receiver", "rejected: missing or incorrect token", ok = false)
            return
        }

        val now = SystemClock.elapsedRealtime()
        // This limit is per process because the timestamp lives in a companion field. It starts
        // again from zero when the process is recreated, and the first broadcast is then accepted
        // unless it lands within 1500 ms of boot.
        if (now - lastAcceptedElapsedMs < MIN_INTERVAL_MS) {
            Log.w(TAG, "rejected: rate-limited")
            BuzzLog.append("receiver", "rejected: rate-limited (<${MIN_INTERVAL_MS}ms since last)", ok = false)
            return
        }
        // The timestamp is recorded before the service start is attempted, so a broadcast whose
        // start fails still counts against the next one.
        lastAcceptedElapsedMs = now

        val gen = AppSettings(context).gen
        val rawPattern = intent.getIntExtra(EXTRA_PATTERN, WhoopCommands.defaultPattern(gen))
        // Clamp an out-of-range pattern (e.g. 99) to the generation default before it ever reaches the service, matching BuzzService's own defense-in-depth clamp.
        val pattern = if (rawPattern in WhoopCommands.validPatterns(gen)) {
            rawPattern
        } else {
            WhoopCommands.defaultPattern(gen)
        }

        val serviceIntent = Intent(context, BuzzService::class.java)
            .putExtra(BuzzService.EXTRA_PATTERN, pattern)
        try {
            // This can throw when the app is not allowed to start a foreground service from its
            // current state. The catch below covers that case.
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            // The service couldn't be started; buzz inline via goAsync() so
            // the user still gets their buzz instead of a swallowed exception.
            Log.w(TAG, "startForegroundService failed, buzzing inline", e)
            buzzInline(context, pattern)
        }
    }

    private fun buzzInline(context: Context, pattern: Int) {
        // goAsync must be called here, on the onReceive thread, before onReceive returns. It keeps
        // the broadcast alive until finish is called.
        val pendingResult = goAsync()
        // This scope has no owner and is never cancelled. The timeout below is what bounds its
        // lifetime.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val settings = AppSettings(context)
                val mac = settings.deviceMac ?: run {
                    BuzzLog.append("tasker", "no paired device — open the app and pair first", ok = false)
                    return@launch
                }
                val gen = settings.gen
                // goAsync() only allows a short broadcast window, so bound the BLE work;
                // a null result means it timed out.
                val result = withTimeoutOrNull(8_000L) {
                    BuzzExecutor.buzz(context, mac, WhoopCommands.buzzFrame(pattern, gen), gen)
                }
                when (result) {
                    is BuzzExecutor.BuzzResult.Ok ->
                        BuzzLog.append("tasker", "buzz pattern $pattern (inline fallback)", ok = true)
                    is BuzzExecutor.BuzzResult.Failed ->
                        BuzzLog.append("tasker", "inline pattern $pattern failed at ${result.stage}: ${result.detail}", ok = false)
                    null ->
                        BuzzLog.append("tasker", "inline pattern $pattern timed out in the broadcast window", ok = false)
                }
            } catch (e: Exception) {
                // A timeout never reaches this handler, because withTimeoutOrNull turns it into a
                // null result. Only failures inside settings or the buzz call are logged here.
                BuzzLog.append("tasker", "inline buzz threw ${e.javaClass.simpleName}: ${e.message}", ok = false)
            } finally {
                // finish runs on every path, including the no-device return and exceptions.
                // Without it the broadcast stays open until the system times it out.
                pendingResult.finish()
            }
        }
    }
}
