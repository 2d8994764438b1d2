/*
 * Provides the named preferences DataStore where playback levels are persisted.
 */
package com.lanveren.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.playbackStore by preferencesDataStore("lanveren_playback")
