/*
 * Keeps one domain string in private SharedPreferences under a single key. Calling add overwrites
 * the stored value, exists checks for the key, and get returns an empty string when nothing is
 * stored.
 */
package com.selsalix.marathonbet.mobile

import android.content.Context
import android.content.SharedPreferences

class PersonalDomain(context: Context) {

    val PREF_ID = "com.marathonbet.mobile"
    val VAR_ID = "PersonalDomain"
    val preferences: SharedPreferences = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)

    fun exists(): Boolean {
        return preferences.contains(VAR_ID)
    }

    fun add(domain: String) {
        val editor = preferences.edit()
        editor.putString(VAR_ID, domain)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    fun get(): String {
        return preferences.getString(VAR_ID, "")
    }

    fun remove() {
        val editor = preferences.edit()
        editor.remove(VAR_ID)
        editor.apply()
    }

}
