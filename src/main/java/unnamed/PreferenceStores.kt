package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Connection settings and the chosen API base. */
val Context.settingsStore: DataStore<Preferences> by preferencesDataStore("settings")

/** Device credentials and the session. */
val Context.authStore: DataStore<Preferences> by preferencesDataStore("auth")
