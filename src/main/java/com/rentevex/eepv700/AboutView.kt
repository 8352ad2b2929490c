/*
 * Builds the About screen: it sizes and places the title bar, back button and title label from the
 * shared MainActivity.layout, then shows the app name and the installed version name as "label:
 * value" lines.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class AboutView : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated first, because every findViewById call below looks in it.
        setContentView(R.layout.about_view)

        //set Title bar's width and height
        (findViewById<View>(R.id.titleBar) as ImageView).layoutParams = MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        //set "Back" button position
        MainActivity.layout.setViewPos(findViewById<View>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)

        //set Title Label's Position
        MainActivity.layout.setViewPos(findViewById<View>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)
        (findViewById<View>(R.id.titleLabel) as TextView).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            MainActivity.layout.getTextSize(LayoutManager.ObjectID.TITLE_BAR_TITLE)
        )
        //set custom Font
        (findViewById<View>(R.id.titleLabel) as TextView).setTypeface(
            Typeface.createFromAsset(
                assets,
                "Roboto-Regular.ttf"
            )
        )

        //upper than title bar
        (findViewById<View>(R.id.titleBarLayout) as FrameLayout).z = 1f

        val appNameView = findViewById<View>(R.id.appName) as TextView
        // Each line is a localized label, a colon and the value, so a label "Name" and a value
        // "Demo" would show "Name: Demo".
        appNameView.text = String.format("%s: %s", getString(R.string.App_Name), getString(R.string.app_name))

        // Flags 0 asks for the basic package record only, which is enough for versionName.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersionView = findViewById<View>(R.id.appVersion) as TextView
        appVersionView.text = String.format("%s: %s", getString(R.string.App_Version), packageInfo?.versionName)
    }

    /**
     * The View parameter lets this method serve as a layout click handler even though it is
     * ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun buttonClicked(button: View) {
        // The click sound is played before the back navigation leaves this screen.
        MainActivity.buttonEffectPlay()
        super.onBackPressed()
    }
}
