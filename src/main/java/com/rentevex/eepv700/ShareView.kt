/*
 * Loads a saved sample set named by the "file name" intent extra, lists it through ShareAdapter
 * and lets the user choose which cylinders to share. When the user presses next, it writes a PDF
 * and a CSV and sends both through a share chooser. The bShare flag on each sampleData entry is
 * shared by the adapter, the select-all button and checkNextBtnState. After those flags change,
 * checkNextBtnState must be called again, because the next button is enabled only while at least
 * one flag is set.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException

class ShareView : Activity() {
    lateinit var sampleData: Samples
    internal lateinit var shareAdapter: ShareAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_view)
        // The extra is required, because a missing "file name" makes the !! throw before the
        // activity builds its list.
        sampleData = Samples.readFromDisk(this, intent.getStringExtra("file name")!!)
        shareAdapter = ShareAdapter(
                this, R.layout.share_view, sampleData)

        findViewById<ListView>(R.id.shareList).adapter = shareAdapter
        findViewById<ListView>(R.id.shareList).setOnItemClickListener { parent, view, position, id ->
            val actInfo = shareAdapter.getCellInfo(position)

            // Only MINMAX cells react to clicks. They flip the expanded flag for their cylinder
            // index, rebuild the list and scroll the tapped cell to the top so its expanded
            // content opens beneath it.
            if (actInfo.cellType === ShareAdapter.CellType.MINMAX) {
                MainActivity.buttonEffectPlay()
                shareAdapter.expandedCylinder[actInfo.cylnIdx] = !shareAdapter.expandedCylinder[actInfo.cylnIdx]
                shareAdapter.notifyDataSetChanged()
                findViewById<ListView>(R.id.shareList).smoothScrollToPositionFromTop(position, 0)
            }
        }
        findViewById<View>(R.id.titleBar).layoutParams = MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        MainActivity.layout.setViewPos(findViewById<View>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)
        MainActivity.layout.setViewPos(findViewById<TextView>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)
        // An empty stored title falls back to a generated one from makeTitle().
        findViewById<TextView>(R.id.titleLabel).text = if (sampleData.title.length == 0) sampleData.makeTitle() else sampleData.title
        findViewById<TextView>(R.id.titleLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.layout.getTextSize(LayoutManager.ObjectID.TITLE_BAR_TITLE))
        findViewById<TextView>(R.id.titleLabel).typeface = Typeface.createFromAsset(assets, "Roboto-Regular.ttf")

        findViewById<FrameLayout>(R.id.shareBarLayout).z = 1.0f
        // The heading is chosen by comparing the stored recordMode with the ordinal of
        // compression, so it only matches while that enum order stays the same.
        findViewById<TextView>(R.id.list_title).text = if (sampleData.recordMode == SettingsView.RecordMode.compression.ordinal)
                getString(R.string.Select_cylinders_to_share)
            else getString(R.string.Select_files_to_share)
        val states = StateListDrawable()
        // StateListDrawable uses the first state that matches, so selected must come before
        // enabled or the check-on image would never show.
        states.addState(intArrayOf(android.R.attr.state_selected ), getDrawable(R.drawable.eepv700_retest_check_on) )
        states.addState(intArrayOf(android.R.attr.state_enabled ), getDrawable(R.drawable.eepv700_retest_check_off) )
        (findViewById<View>(R.id.allShareBtn) as ImageView).setImageDrawable(states)
        findViewById<Button>(R.id.nextBtn).setTextColor(ColorStateList(
                arrayOf<IntArray>(intArrayOf(-android.R.attr.state_enabled) // disabled
                        , intArrayOf(android.R.attr.state_enabled) // enabled
                ), intArrayOf(
                Color.GRAY, Color.WHITE)))
        // Sets the starting enabled state from the flags just read from disk.
        checkNextBtnState()

        // Forward touches on the list to the graph in navigation mode
        findViewById<ListView>(R.id.shareList).setOnTouchListener { view, motionEvent ->
            var bConsume = false
            // Only the first plot in navigation mode gets the event. When there is none the
            // listener returns false and the list scrolls normally.
            val plot = shareAdapter.plotList.find{ it.displayMode == GraphView.DisplayMode.NAVIGATION}
            if (plot != null) {
                val xy = IntArray(2)
                view.getLocationOnScreen(xy)
                // Turns list-local coordinates into screen coordinates, then into the plot's local
                // coordinates. For example, with the list at screen y 200 and the plot at y 500, a
                // touch at list y 400 becomes screen y 600 and then plot y 100.
                motionEvent.offsetLocation(xy[0].toFloat(), xy[1].toFloat())
                plot.getLocationOnScreen(xy)
                motionEvent.offsetLocation(-xy[0].toFloat(), -xy[1].toFloat())
                plot.onTouchEvent(motionEvent)
                bConsume = true
            }
            bConsume
       }
    }

    @Throws(IOException::class)
    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        // Dispatches on the clicked view's id, and ids not listed do nothing beyond the click
        // sound.
        when (button.id) {
            R.id.backBtn, R.id.cancelBtn -> super.onBackPressed()
            R.id.allShareBtn -> {
                // The button's own selected state is copied to every cylinder, so it either
                // selects all or clears all, whatever was picked one by one before.
                button.isSelected = !button.isSelected
                for (i in 0 until sampleData.nTotalCylinder) {
                    sampleData.get(i).bShare = button.isSelected
                }
                checkNextBtnState()
                shareAdapter.notifyDataSetChanged()
            }
            R.id.nextBtn -> {
                val pf = PdfFile(this)
                val uriList = ArrayList<Uri>()
                // Emptying the directory first means the chooser only ever receives the files
                // created below.
                FileContentProvider.clearDirectory(this@ShareView)
                var file = FileContentProvider.createFile(this@ShareView, pf.FILE_NAME)
                try {
                    // If this fails, nothing is shared and no CSV is written.
                    pf.createPdfFile(file)
                } catch (e: IOException) {
                    // A PDF that could not be written is not shared.
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
                    return
                }
                uriList.add(FileContentProvider.getUri(this@ShareView, file))
                file = FileContentProvider.createFile(this@ShareView, sampleData.csvFileName)
                // Any IOException from the CSV is not caught here and leaves buttonClicked, as its
                // @Throws declares.
                sampleData.saveCSVValue(this@ShareView, file)
                uriList.add(FileContentProvider.getUri(this@ShareView, file))
                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                // A wildcard type is used because the stream holds both a PDF and a CSV.
                shareIntent.type = "*/*"
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                this@ShareView.startActivity(Intent.createChooser(shareIntent, ""))
            }
        }
    }

    override fun onBackPressed() {
        MainActivity.buttonEffectPlay()
        super.onBackPressed()
    }

    /**
     * Starts disabled and enables at the first cylinder with bShare set, so with zero cylinders it
     * stays disabled.
     */
    fun checkNextBtnState() {
        findViewById<Button>(R.id.nextBtn).isEnabled = false
        for (i in 0 until sampleData.nTotalCylinder) {
            if (sampleData.get(i).bShare) {
                findViewById<Button>(R.id.nextBtn).isEnabled = true
                break
            }
        }
    }
}
