/*
 * Starts the main activity under Robolectric and checks the start view: the Connect and RESULTS
 * buttons carry those labels, and the connect, result and menu buttons are all shown.
 */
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
        assertEquals("Connect", (activity.getView(LayoutManager.ObjectID.CONNECT_BTN) as Button).text)
        assertEquals("RESULTS", (activity.getView(LayoutManager.ObjectID.RESULT_BTN) as Button).text)
        // isShown is true only when the view and every ancestor are visible, so this also checks
        // the containers that hold the buttons.
        for (id in listOf(LayoutManager.ObjectID.CONNECT_BTN, LayoutManager.ObjectID.RESULT_BTN, LayoutManager.ObjectID.MENU_BTN))
            assertTrue("$id shown", activity.getView(id).isShown)
    }
}
