/*
 * Round-trips AccelSettings through the settings store via AppPolicy: defaults on an empty store,
 * an update made with AccelSettings.copy, and stored names that the enums do not know.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsRoundTripThroughTheStore() = runBlocking {
        val ctx: Context = ApiTestSupport.freshApp()
        // freshApp clears the settings store, so the flow yields the defaults.
        assertEquals(AccelSettings(), AppPolicy.settingsFlow(ctx).first())
        val apps = linkedSetOf("com.example.mail", "com.example.maps")
        // Bit 1 keeps the mode.
        AppPolicy.updateSettings(ctx) { AccelSettings.copy(it, null, "jp-1", PerAppMode.BYPASS_SELECTED, apps, 1) }
        val saved = AccelSettings(AccelMode.SMART, "jp-1", PerAppMode.BYPASS_SELECTED, apps)
        assertEquals(saved, AppPolicy.settingsFlow(ctx).first())
        // Unknown stored names read as the defaults.
        ctx.settingsStore.edit { it[AppPolicy.KEY_MODE] = "TURBO"; it[AppPolicy.KEY_PER_APP_MODE] = "ALL" }
        // Only the unknown fields fall back; the node id and app set written earlier remain.
        assertEquals(AccelSettings(AccelMode.SMART, "jp-1", PerAppMode.OFF, apps), AppPolicy.settingsFlow(ctx).first())
    }
}
