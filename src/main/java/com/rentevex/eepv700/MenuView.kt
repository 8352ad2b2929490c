/*
 * A side menu that waits off screen to the left and slides in over the main screen. It inflates
 * menu_view, takes its size from LayoutManager's MENU_SHOW slot, and derives the logo height, text
 * size and margins from that width. Its buttons call back into MainActivity and then close the
 * menu. A left drag moves it with the finger and can close it on release. showHideView is the
 * single toggle: it flips bHide, refreshes the connect label, slides the menu and fades the shared
 * menuBlockView.
 */
package com.rentevex.eepv700

import android.animation.ValueAnimator
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko.dip

class MenuView(val mainActivity: MainActivity) : FrameLayout(mainActivity), View.OnTouchListener {

    /**
     * Finger x in view coordinates at the last down event; ACTION_MOVE measures against it.
     */
    private var prevPosX = 0f
    /**
     * Starts true to match the hidden starting position.
     */
    var bHide = true

    private val buttonListener = OnClickListener { view ->
        MainActivity.buttonEffectPlay()
        when (view.id) {
            R.id.connectBtn -> {
                mainActivity.startView()
                showHideView()
            }
            R.id.settingsBtn -> {
                mainActivity.goActivity(MainActivity.SETTINGS_ACTIVITY)
                showHideView()
            }
            R.id.aboutBtn -> {
                mainActivity.goActivity(MainActivity.ABOUT_ACTIVITY)
                showHideView()
            }
            else -> {
            }
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        addView(inflater.inflate(R.layout.menu_view, null))
        layoutParams = MainActivity.layout.getSize(LayoutManager.ObjectID.MENU_SHOW)
        // Starts fully hidden, one menu width left of the screen; for example, x is -600 for a 600
        // px menu.
        x = MainActivity.layout.getWidth(LayoutManager.ObjectID.MENU_SHOW) * -1.toFloat()

        setOnTouchListener(this)

        // Example: a 660 px wide menu gets a 300 px tall logo (660 / 2.2).
        findViewById<ImageView>(R.id.menuLogo).layoutParams.height = (MainActivity.layout.getWidth(LayoutManager.ObjectID.MENU_SHOW) / 2.2.toFloat()).toInt()

        // Example: a 700 px menu gives 50 px text and 75 px top and left margins (1.5 x 50). One
        // params object is set on all three buttons.
        val textSize = MainActivity.layout.getWidth(LayoutManager.ObjectID.MENU_SHOW) / 14.0.toFloat()
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val ratio = 1.5.toFloat()
        val margin = (ratio * textSize).toInt()
        params.setMargins(margin, margin, 0, 0)

        findViewById<Button>(R.id.connectBtn).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<Button>(R.id.connectBtn).setOnClickListener(buttonListener)
        findViewById<Button>(R.id.connectBtn).layoutParams = params

        findViewById<Button>(R.id.settingsBtn).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<Button>(R.id.settingsBtn).setOnClickListener(buttonListener)
        findViewById<Button>(R.id.settingsBtn).layoutParams = params

        findViewById<Button>(R.id.aboutBtn).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<Button>(R.id.aboutBtn).setOnClickListener(buttonListener)
        findViewById<Button>(R.id.aboutBtn).layoutParams = params
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> prevPosX = event.x
            // event.x is relative to this view, which moves with the finger, so each move gives a
            // fresh delta from the down point. A 20 px leftward move turns event.x from 300 to
            // 280, x drops by 20, and the finger is back at local 300. The menu never moves right
            // of 0.
            MotionEvent.ACTION_MOVE -> {
                x = x - (prevPosX - event.x)
                if (x > 0.0f) {
                    x = 0.0f
                }
            }
            // On release, a drag of more than 5 dp to the left closes the menu; a smaller drag
            // leaves it where it was let go.
            MotionEvent.ACTION_UP -> if (x < -context.dip(5)) {
                showHideView()
            }
            else -> {
            }
        }
        // Returns true so no touch on the menu reaches the views beneath it.
        return true
    }

    /**
     * The slide starts from the current x, so a partly dragged menu finishes from where it is; it
     * takes 200 ms in either direction.
     */
    fun showHideView() {
        bHide = !bHide
        findViewById<Button>(R.id.connectBtn).text = if (DataProvider.bConnected) mainActivity.getString(R.string.Disconnect_from_Device) else mainActivity.getString(
            R.string.Connect_to_Device)
        val animator = if (bHide) ValueAnimator.ofFloat(x, MainActivity.layout.getWidth(LayoutManager.ObjectID.MENU_SHOW) * -1.toFloat()) else ValueAnimator.ofFloat(x, 0.0f)
        animator.duration = 200
        animator.addUpdateListener { animation -> x = animation.animatedValue as Float }
        animator.start()
        if (bHide) {
            mainActivity.fadeIn(blockView = MainActivity.menuBlockView)
        } else {
            mainActivity.fadeOut(blockView = MainActivity.menuBlockView, target = LayoutManager.ObjectID.FULL_SCREEN, level = 0.7f)
        }
    }
}
