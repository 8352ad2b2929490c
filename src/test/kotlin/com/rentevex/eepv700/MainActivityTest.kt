package com.rentevex.eepv700

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheStartView() {
        val activity = Host.startMain().get()
        val connect = activity.getView(LayoutManager.ObjectID.CONNECT_BTN) as Button
        assertTrue(connect.isShown)
    }
}
