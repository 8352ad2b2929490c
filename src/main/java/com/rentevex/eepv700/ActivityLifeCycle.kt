/*
 * Tracks how many activities are started, so that a change to zero marks the app going to the
 * background and a change from zero marks its return. On the way out it remembers in
 * MainActivity.bConnectStatus whether DataProvider was connected and disconnects it. On return it
 * reconnects only if that flag is still set and DataProvider is not already connected.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * @file    ActivityLifeCycle.kt
 * @brief   Lifecycle 관리
 */
class ActivityLifeCycle: Application.ActivityLifecycleCallbacks {
    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so it counts activities
     * currently started.
     */
    private var numStarted = 0

    override fun onActivityStarted(activity: Activity) {
        if (numStarted == 0) {
            // app went to foreground
            if(MainActivity.bConnectStatus){
                if(!DataProvider.bConnected)
                    DataProvider.connect()
            }
        }
        numStarted++
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying any activity clears the flag, so the next return to the foreground will not
        // reconnect.
        MainActivity.bConnectStatus = false
    }

    override fun onActivityStopped(activity: Activity) {
        numStarted--
        if (numStarted == 0) {
            // app went to background
            MainActivity.bConnectStatus = DataProvider.bConnected
            if(MainActivity.bConnectStatus){
                DataProvider.disConnect()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
