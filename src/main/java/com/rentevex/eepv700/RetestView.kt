/*
 * Loads one saved test from disk, lays out the title bar through the shared layout manager, and
 * lists one row per cylinder whose check mark mirrors that cylinder's bRetest flag. Tapping a row
 * flips the flag on the loaded Samples and then refreshes both the list and the retest button,
 * which stays disabled while no cylinder is flagged. The retest button hands that edited Samples
 * to MainActivity and returns RESULT_OK; any other button closes without handing anything over.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * Lists the cylinders of the saved test named by the "file name" extra. The cylinders flagged
 * bRetest are checked; the retest button hands the test to the main screen, which records the
 * checked cylinders again into the same file.
 */
class RetestView : Activity() {
    lateinit var sampleData: Samples

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.retest_view)
        // The extra must be present: the !! throws if the activity is started without a file name.
        sampleData = Samples.readFromDisk(this, intent.getStringExtra(ResultView.FILE_NAME)!!)
        findViewById<View>(R.id.titleBar).layoutParams = MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        MainActivity.layout.setViewPos(findViewById<View>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)
        MainActivity.layout.setViewPos(findViewById<TextView>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)
        // An untitled test shows a title made from its own data instead of a blank bar.
        findViewById<TextView>(R.id.titleLabel).text = if (sampleData.title.isEmpty()) sampleData.makeTitle() else sampleData.title
        findViewById<TextView>(R.id.titleLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.layout.getTextSize(LayoutManager.ObjectID.TITLE_BAR_TITLE))
        findViewById<TextView>(R.id.titleLabel).typeface = Typeface.createFromAsset(assets, "Roboto-Regular.ttf")

        val retestList = findViewById<ListView>(R.id.retestList)
        retestList.adapter = object : BaseAdapter() {
            // Rows are 0-based indices into sampleData, and the label adds 1, so position 0 reads
            // as cylinder 1.
            override fun getCount() = sampleData.nTotalCylinder
            override fun getItem(position: Int) = sampleData[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row gets both its label and its check mark rewritten, so nothing from
                // its previous position carries over.
                val view = convertView ?: layoutInflater.inflate(R.layout.retest_view_item, parent, false)
                view.findViewById<TextView>(R.id.cylinderName).text = getString(R.string.Cylinder) + " " + (position + 1)
                view.findViewById<ImageView>(R.id.checkMark).setImageResource(
                    if (sampleData[position].bRetest) R.drawable.eepv700_retest_check_on else R.drawable.eepv700_retest_check_off)
                return view
            }
        }
        retestList.setOnItemClickListener { _, _, position, _ ->
            MainActivity.buttonEffectPlay()
            sampleData[position].bRetest = !sampleData[position].bRetest
            (retestList.adapter as BaseAdapter).notifyDataSetChanged()
            checkRetestBtnState()
        }
        // Run once at start so that a test with no flagged cylinder opens with the button already
        // disabled.
        checkRetestBtnState()
    }

    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        if (button.id == R.id.retestBtn) {
            MainActivity.mainActivity.setRecordData(sampleData)
            setResult(RESULT_OK, Intent())
        }
        super.onBackPressed()
    }

    private fun checkRetestBtnState() {
        findViewById<Button>(R.id.retestBtn).isEnabled = (0 until sampleData.nTotalCylinder).any { sampleData[it].bRetest }
    }
}
