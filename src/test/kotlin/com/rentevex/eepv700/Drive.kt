package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Lets real time pass for the app's Timer threads while the main looper runs what they post. */
object Drive {
    fun idle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    /** Presses Connect and waits until readings are shown (the emulator link). */
    fun connect(main: MainActivity) {
        main.getView(LayoutManager.ObjectID.CONNECT_BTN).performClick()
        idle(8000) { DataProvider.bConnected && !main.bStartView }
        check(DataProvider.bConnected && !main.bStartView) { "not connected" }
    }

    /** RESULTS: the list of saved tests. */
    fun openResults(main: MainActivity): ResultListView {
        main.getView(LayoutManager.ObjectID.RESULT_BTN).performClick()
        val list = Robolectric.buildActivity(ResultListView::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle(50)
        return list
    }

    /** Taps the list's first row; returns the intent it started ResultView with, for a result. */
    fun openFirstRow(list: ResultListView): Intent {
        list.findViewById<ListView>(R.id.resultList).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        return shadowOf(list).nextStartedActivityForResult.intent
    }

    /** The shown view whose text is [text], as a user finds a button. */
    fun press(activity: Activity, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        checkNotNull(find(activity.window.decorView)) { "no \"$text\" shown" }.performClick()
    }

    /** RECORD again: SaveDlg opens; [button] is pressed there and its result handed to the main screen. */
    fun stopRecording(main: MainActivity, button: String): SaveDlg {
        main.getView(LayoutManager.ObjectID.RECORD_BTN).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        check(request.intent.component!!.className == SaveDlg::class.java.name)
        val dlg = Robolectric.buildActivity(SaveDlg::class.java, request.intent).setup().get()
        press(dlg, button)
        shadowOf(main).receiveResult(request.intent, shadowOf(dlg).resultCode, shadowOf(dlg).resultIntent)
        return dlg
    }

    /** RECORD, wait, RECORD, Save: one single-cylinder test saved; returns the ResultView start. */
    fun recordTest(main: MainActivity): Intent {
        main.getView(LayoutManager.ObjectID.RECORD_BTN).performClick()
        idle(1100)
        stopRecording(main, "Save")
        return shadowOf(main).nextStartedActivity
    }
}
