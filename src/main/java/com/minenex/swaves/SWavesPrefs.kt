/*
 * Keeps the user's id, display name and room list in one private SharedPreferences file, plus a
 * flag for whether the setup screen has been dismissed. Every method reopens the file by the same
 * name, so writers and readers share state without holding a reference, and reads fall back to
 * fixed defaults when nothing was saved.
 */
package com.minenex.swaves

import android.content.Context

object SWavesPrefs {
    private const val PREF_NAME = "swaves_native_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_ROOMS_CSV = "rooms_csv"

    fun getUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The elvis fallback repeats the default because getString is declared nullable; it also
        // covers a null stored under the key.
        return prefs.getString(KEY_USER_ID, "exec_robin") ?: "exec_robin"
    }

    fun getUserName(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_USER_NAME, "Robin Example") ?: "Robin Example"
    }

    /**
     * Rooms are stored as one comma-separated string and parsed on every read: pieces are trimmed,
     * blanks dropped and duplicates removed in first-seen order, so " a, b,,a " yields [a, b].
     */
    fun getRooms(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val csv = prefs.getString(KEY_ROOMS_CSV, "wave-sam-robin,wave-kim-robin") ?: ""
        return csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Blank arguments are replaced by defaults before writing, so a later read never sees an empty
     * id or name. The rooms string is stored after a trim only; getRooms does the splitting and
     * cleanup.
     */
    fun setIdentity(context: Context, userId: String, userName: String, roomsCsv: String) {
        val cleanId = userId.trim().ifEmpty { "exec_robin" }
        val cleanName = userName.trim().ifEmpty { "Robin Example" }
        val cleanRooms = roomsCsv.trim().ifEmpty { "wave-sam-robin,wave-kim-robin" }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_ID, cleanId)
            .putString(KEY_USER_NAME, cleanName)
            .putString(KEY_ROOMS_CSV, cleanRooms)
            .apply()
    }

    /** True once setup has been dismissed and the desk was opened. */
    fun isSetupDismissed(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("setup_dismissed", false)

    /**
     * The "setup_dismissed" literal must match the one read in isSetupDismissed, since no shared
     * constant ties them together.
     */
    fun setSetupDismissed(context: Context, dismissed: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("setup_dismissed", dismissed)
            .apply()
    }
}
