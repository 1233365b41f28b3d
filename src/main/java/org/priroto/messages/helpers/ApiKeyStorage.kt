/*
 * Reads the saved API key from private shared preferences, giving null when none is stored.
 */
package org.priroto.messages.helpers

import android.content.Context

object ApiKeyStorage {
    fun getApiKey(context: Context): String? =
        context.getSharedPreferences("api_key_storage", Context.MODE_PRIVATE).getString("api_key", null)
}
