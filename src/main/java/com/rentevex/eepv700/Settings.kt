package com.rentevex.eepv700

import android.content.Context
import android.content.SharedPreferences

object Settings {
    private val strings = HashMap<Int, String>()
    lateinit var pref: SharedPreferences

    fun init(context: Context) {
        pref = context.getSharedPreferences(SettingsView.SETTING_FILE_NAME, Context.MODE_PRIVATE)

        for (s in arrayOf(
            R.string.Pressure,
            R.string.Compression,
            R.string.Vacuum,
            R.string.Fuel,
            R.string.Transmission,
            R.string.Oil,
            R.string.Cylinder,
        )) {
            strings[s] = context.getString(s)
        }
    }

    /**
     * Throws if init was not called or resId is not one of the cached ids.
     */
    fun getString(resId: Int): String {
        return strings[resId]!!
    }
}
