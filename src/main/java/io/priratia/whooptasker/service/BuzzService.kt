package io.priratia.whooptasker.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import io.priratia.whooptasker.BuzzApp
import io.priratia.whooptasker.MainActivity
import io.priratia.whooptasker.R
import io.priratia.whooptasker.ble.BuzzExecutor
import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.data.BuzzLog
import io.priratia.whooptasker.protocol.WhoopCommands
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the buzz so the BLE round-trip happens while
 * the app holds a foreground service rather than from a bare broadcast.
 *
 * Intentionally boring single-shot lifecycle: start, do the one buzz, stop.
 * `startForeground` is called first, before the intent is even looked at.
 */
class BuzzService : Service() {

    companion object {
        const val EXTRA_PATTERN = "pattern"
        private const val NOTIFICATION_ID = 1
    }

    /** Prevents two overlapping buzzes from running concurrently and trampling each other's GATT setup. A request arriving while one is running is dropped. */
    private val inFlight = AtomicBoolean(false)

    /** The newest startId, read and written under the [inFlight] lock; the running buzz stops the service with it. */
    private var latestStartId = 0

    private lateinit var scope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        // SupervisorJob keeps one failed buzz coroutine from cancelling the scope, so later starts
        // in the same service instance can still launch.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This must stay the first call: a service launched with startForegroundService has to
        // reach startForeground promptly or the system stops it, so nothing that could throw or
        // return early may come before it.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )

        // The generation is read before validation because both the default pattern and the valid
        // range depend on it.
        val gen = AppSettings(this).gen
        val defaultPattern = WhoopCommands.defaultPattern(gen)
        val pattern = intent?.getIntExtra(EXTRA_PATTERN, defaultPattern)
            ?: defaultPattern
        val validPattern = if (pattern in WhoopCommands.validPatterns(gen)) {
            pattern
        } else {
            // Defense in depth — TaskerReceiver already clamps, but a hand-crafted
            // start-service Intent could still send a junk pattern byte.
            defaultPattern
        }

        // compareAndSet claims the slot in one atomic step, so two near-simultaneous starts cannot
        // both pass the check.
        synchronized(inFlight) {
            latestStartId = startId
            if (!inFlight.compareAndSet(false, true)) {
                // A buzz is already running on another startId — drop this request. It is not stopped
                // here: the running buzz stops the service with this newest startId when it ends.
                BuzzLog.append("tasker", "dropped: buzz already in flight", ok = false)
                return START_NOT_STICKY
            }
        }

        scope.launch {
            try {
                val settings = AppSettings(this@BuzzService)
                val mac = settings.deviceMac
                // Returning here still runs the finally block, so the in-flight flag is cleared
                // and the service stops even with no paired device.
                if (mac == null) {
                    BuzzLog.append("tasker", "no paired device — open the app and pair first", ok = false)
                    return@launch
                }
                val gen = settings.gen
                val frame = WhoopCommands.buzzFrame(validPattern, gen)
                when (val result = BuzzExecutor.buzz(this@BuzzService, mac, frame, gen)) {
                    is BuzzExecutor.BuzzResult.Ok ->
                        BuzzLog.append("tasker", "buzz pattern $validPattern", ok = true)
                    is BuzzExecutor.BuzzResult.Failed ->
                        BuzzLog.append("tasker", "pattern $validPattern failed at ${result.stage}: ${result.detail}", ok = false)
                }
            } finally {
                // The flag is cleared before stopSelf so a start that arrives during shutdown
                // finds the slot free.
                synchronized(inFlight) {
                    inFlight.set(false)
                    stopSelf(latestStartId)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling here ends any buzz still running when the service is destroyed; its finally
        // block still runs.
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE means the tap intent cannot be altered by whoever holds the
        // PendingIntent, and recent Android versions require one of the mutability flags.
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, BuzzApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.buzzing_strap))
            .setContentIntent(tapIntent)
            .build()
    }
}
