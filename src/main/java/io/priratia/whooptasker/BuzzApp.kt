package io.priratia.whooptasker

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import io.priratia.whooptasker.data.BuzzLog

/**
 * Process-wide wiring: the append-only file logger and a crash recorder that
 * writes uncaught exceptions into the same log before handing them on to the
 * previously installed handler.
 */
class BuzzApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Initialised before the crash handler is installed, so a crash in later startup can
        // already be written to the log.
        BuzzLog.init(this)

        // Records the first lines of the stack trace to the log file, then
        // delegates to the previous default handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Only the first 12 lines are kept so one crash cannot flood the append-only log
                // file.
                val trimmed = throwable.stackTraceToString()
                    .lineSequence().take(12).joinToString("\n")
                BuzzLog.appendSync("crash", "${thread.name}: $trimmed")
            } catch (_: Throwable) {
                // Guard so the original crash is never masked by a failure
                // inside the crash handler.
            }
            // Handing on to the previous handler keeps the platform's normal crash behaviour;
            // without it the process would not terminate as usual.
            previous?.uncaughtException(thread, throwable)
        }

        // Re-creating an existing channel is harmless, so this runs on every start.
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_MIN
        ).apply { setShowBadge(false) }
        nm.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "buzz"
    }
}
