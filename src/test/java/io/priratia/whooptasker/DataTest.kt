/*
 * Checks persistence. The Tasker token stays the same across AppSettings instances until
 * regenerated. BuzzLog reloads from storage newest first and capped, stays empty after clear, and
 * loads empty when the stored text is unreadable.
 */
package io.priratia.whooptasker

import io.priratia.whooptasker.data.AppSettings
import io.priratia.whooptasker.data.BuzzLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = TestApp.app

    @Test fun tokenIsKeptUntilRegenerated() {
        val token = AppSettings(app).getOrCreateToken()
        assertTrue(token, token.matches(Regex("[0-9a-f]{32}")))
        assertEquals(token, AppSettings(app).getOrCreateToken())
        assertNotEquals(token, AppSettings(app).regenerateToken())
    }

    @Test fun logSurvivesARestartNewestFirstAndCapped() {
        // With entry 51 newest after MAX_ENTRIES + 2 appends, MAX_ENTRIES is 50, so entries 2 to
        // 51 are kept with the newest at the front.
        repeat(BuzzLog.MAX_ENTRIES + 2) { BuzzLog.append("test", "entry $it", it % 2 == 0) }
        val before = BuzzLog.entries.value
        // Reloading from storage must give back the same list that was in memory.
        BuzzLog.init(app)
        assertEquals(before, BuzzLog.entries.value)
        assertEquals(BuzzLog.MAX_ENTRIES, before.size)
        assertEquals("entry 51", before.first().detail)
        BuzzLog.clear()
        BuzzLog.init(app)
        assertEquals(emptyList<BuzzLog.Entry>(), BuzzLog.entries.value)
    }

    @Test fun corruptLogLoadsEmpty() {
        app.getSharedPreferences("whoop_tasker_log", 0).edit().putString("entries", "[{\"x\":").commit()
        BuzzLog.init(app)
        assertEquals(emptyList<BuzzLog.Entry>(), BuzzLog.entries.value)
    }
}
