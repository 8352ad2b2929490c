/*
 * Registers ActivityLifeCycle for every activity when the application process starts.
 */
package com.rentevex.eepv700

import android.app.Application

@Suppress("unused")
class ApplicationEEPV : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityLifeCycle())
    }
}
