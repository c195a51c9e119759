package io.priratia.whooptasker

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsWithChannelAndThreeTabs() {
        val app = ApplicationProvider.getApplicationContext<BuzzApp>()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("buzz"))
        ActivityScenario.launch(MainActivity::class.java).use {
            for (tab in listOf("Pairing", "Tasker", "Log")) compose.onNodeWithText(tab).assertExists()
            compose.onNodeWithText("GRANT PERMISSIONS").assertExists()
        }
    }
}
