package com.rentevex.eepv700

import android.Manifest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * What the Android host does for the app under Robolectric: the device name (an emulator's, so
 * that DataProvider takes BLEConnectionEmulator), playable button sounds and granted permissions.
 */
object Host {
    private var running: ActivityController<MainActivity>? = null

    /** Ends the app a previous test left running (its timers and link), as a new process would. */
    fun startMain(device: String = "generic_x86_64"): ActivityController<MainActivity> {
        running?.let { runCatching { it.pause().stop().destroy() } }
        ShadowBuild.setDevice(device)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { running = it }
    }
}
