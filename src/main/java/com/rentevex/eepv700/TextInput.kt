/*
 * An EditText with a clear icon at its right end, shown only while the field has focus and text.
 * It has two styles: an underlined field that finishes with a Done action, and a padded gray box
 * that grows to fit its text. afterTextChanged installs the touch handler, text watcher and change
 * callback. doneTextChanged sets the style, the IME action and the finish callback. Call
 * doneTextChanged when a box style is wanted, because bUnderLine is true until it is set.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.jetbrains.anko.dip

class TextInput : AppCompatEditText {
    /**
     * Comes from MainActivity.mainActivity rather than the constructor context, so that static
     * must exist before any TextInput is built.
     */
    private var clearIcon: Drawable = MainActivity.mainActivity.getDrawable(R.drawable.abc_ic_clear_material)!!
    /**
     * When false (box style), the clear icon is never shown and every text change resizes the
     * field.
     */
    internal var bUnderLine = true
    var actionAfterTextChanged : (String) -> Unit = {}
    private val  imm: InputMethodManager = MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        DrawableCompat.setTintList(clearIcon, this.hintTextColors)
        // Bounds must be set here because setCompoundDrawables draws with the drawable's existing
        // bounds.
        clearIcon.setBounds(0, 0, clearIcon.intrinsicWidth, clearIcon.intrinsicHeight)
        clearIcon.setVisible(true, false)
    }

    internal fun showClearIcon(bShow: Boolean) {
        if (bShow && bUnderLine) { //show the clear icon
            setCompoundDrawables(null, null, clearIcon, null)
        } else { //remove the icon
            setCompoundDrawables(null, null, null, null)
        }
    }

    internal fun adjustNoteSize() {
        // Measures at the field's width (unconstrained before its first layout) to get the
        // wrapped text's height, then fixes the layout height to it. layoutParams must already
        // exist, so the view needs a parent.
        this.measure(if (width > 0) View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) else View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED)
        layoutParams.height = measuredHeight
    }

    fun afterTextChanged(actionAfterChanged: (String) -> Unit): TextInput {
        try {
            // Points TextView's private cursor resource at the custom drawable by reflection. Any
            // failure is ignored and the default cursor stays.
            val f = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            f.isAccessible = true
            f.set(this, R.drawable.textedit_cursor_color)    //Use the custom cursor drawable
        } catch (ignored: Exception) {
        }

        this.setFocusableInTouchMode(true)
        actionAfterTextChanged = actionAfterChanged
        //register the listener to detect if the user has tapped the clear icon. If so, then clear the edit text
        this.setOnTouchListener{ v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                MainActivity.buttonEffectPlay()
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The hit area is the right-hand strip as wide as the shown icon. For example,
                // width 400, paddingRight 0 and icon 48 react to x > 352.
                if (bUnderLine && compoundDrawables[2] != null && (event.x).toInt().toFloat() > (this@TextInput.getWidth()
                        - this@TextInput.getPaddingRight()).toFloat() - clearIcon.intrinsicWidth) {
                    // Clearing the text runs the watcher, so actionAfterTextChanged receives an
                    // empty string.
                    this@TextInput.setText(null)
                    showClearIcon(false)
                }
            }
            // Returns the field's normal touch result, so cursor placement and focus still work on
            // the same tap that cleared the text.
            this@TextInput.onTouchEvent(event)
        }

        this.addTextChangedListener(textWatcher)
        return this
    }

    /**
     * The callback runs on the Done action and also whenever focus is lost, and clearFocus in the
     * Done handler causes a focus loss.
     */
    fun doneTextChanged(bUnderLine:Boolean = true, doneTextChanged: (Unit) -> Unit) {
        this.bUnderLine = bUnderLine
        if (bUnderLine) {
            this.setPadding(0, 0, 0, context.dip(4))
            this.imeOptions = EditorInfo.IME_ACTION_DONE
        }
        else {
            this.setPadding(context.dip(15), context.dip(15), context.dip(15), context.dip(15))
            this.imeOptions = EditorInfo.IME_ACTION_NONE
            // Calls adjustNoteSize, which reads layoutParams, so box style can only be chosen once
            // the field has a parent.
            adjustNoteSize()
        }
        if (!bUnderLine)
            this.setBackgroundResource(R.drawable.textedit_box_gray)
        this.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.clearFocus()
                doneTextChanged(Unit)
                imm.hideSoftInputFromWindow(this.windowToken, 0)
                showClearIcon(false)
            }
            // Returning false lets the default editor-action handling run as well.
            false
        }
        this.setOnFocusChangeListener ({
            view, hasFocus -> if (hasFocus) {
                // A focused field shows an underline or a red box, depending on the style.
                this.setBackgroundResource(if (bUnderLine) R.drawable.textedit_underline else R.drawable.textedit_box_red)
                if (text!!.length > 0)
                    showClearIcon(true)
            } else {
                doneTextChanged(Unit)
                showClearIcon(false)
                if (!bUnderLine)
                    this.setBackgroundResource(R.drawable.textedit_box_gray)
                else this.background = null
            }
        })
    }

    fun removeTextWatcher() {
        this.removeTextChangedListener(textWatcher)
    }

    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // The icon shows only while there is text and the field has focus.
            showClearIcon(this@TextInput.text!!.isNotEmpty() && this@TextInput.hasFocus())
            actionAfterTextChanged(editable.toString())
            // The box grows or shrinks with each edit.
            if (!bUnderLine) adjustNoteSize()
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // The Back key clears focus, which runs the focus listener's callback and resets the
        // background. The key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.clearFocus()
        return super.onKeyPreIme(keyCode, event)
    }
}
