/*
 * Backs the share list with one row per cylinder, plus a graph row directly below each cylinder
 * whose flag in expandedCylinder is set. One GraphView per cylinder is built and filled with that
 * cylinder's samples when the adapter is created; getView only moves it into whichever graph row
 * shows it. getCount, getItemViewType and getView all derive the row layout from expandedCylinder
 * through getCellInfo, so notifyDataSetChanged is needed after those flags change. Share buttons
 * write the choice into each sample's bShare and let shareView re-evaluate its next button.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.jetbrains.anko.dip

class ShareAdapter(val shareView: ShareView, var layout: Int, val sampleData: Samples): BaseAdapter() {

    /**
     * The ordinal serves as the ListView view type, so it must stay below getViewTypeCount, which
     * returns the number of entries.
     */
    enum class CellType(val layout: Int){
        MINMAX(    R.layout.share_view_minmax),
        GRAPH(     R.layout.share_view_graph),
        INVALID(   R.layout.share_view_invalid)
    }

    private var inflater: LayoutInflater = shareView.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * One flag per cylinder, sized once from nTotalCylinder; a true entry inserts a graph row
     * after that cylinder's row.
     */
    var expandedCylinder = BooleanArray(sampleData.nTotalCylinder){false}

    val plotList = ArrayList<GraphView>()
    /**
     * Height in pixels: 300dp on tablets, 200dp elsewhere; the tablet graph area in getView is set
     * to the same 300dp.
     */
    val graphHeight = if (LayoutManager.mobileType == LayoutManager.MobileType.TABLET){
        shareView.dip(300)
    } else {
        shareView.dip(200)
    }
    val plotFrame: Rect = Rect(0, 0, LayoutManager.screenWidth, graphHeight)

    /**
     * Graphs are built for every cylinder up front, whether or not it is ever expanded.
     */
    init {
        for ( i in 0 until sampleData.nTotalCylinder ){
            val plotView = GraphView(shareView, plotFrame)
            if (LayoutManager.mobileType == LayoutManager.MobileType.TABLET){
                plotView.leftBorder = shareView.dip(60)
                plotView.rightBorder = shareView.dip(30)
            }
            plotView.fontSize = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt()
            plotView.yAxisLabelWidth = MainActivity.layout.getSize(LayoutManager.ObjectID.GRAPH_TEXT).width
            plotView.outlineProvider = null
            plotView.sampleData = sampleData
            plotView.setBackgroundColor(Color.WHITE)
            plotView.changeView(SettingsView.RecordMode.values()[sampleData.recordMode], sampleData.unitString, true)
            plotView.insert(sampleData.get(i).sampleList)
            plotView.shareListView = shareView.findViewById<ListView>(R.id.shareList)
            plotList.add(plotView)
        }
    }

    /**
     * Example: 4 cylinders with cylinders 1 and 3 expanded gives 4 + 2 = 6 rows.
     */
    private fun getElementNumber(): Int {
        var count = 0
        for ( i in 0 until sampleData.nTotalCylinder ){
            if (expandedCylinder[i]){
                count += 1
            }
        }
        return sampleData.nTotalCylinder + count
    }

    data class CellInfo(val cellType: CellType, val cylnIdx: Int)

    // Maps a list position to its cell type and cylinder; an expanded cylinder adds a graph row after its own row.
    fun getCellInfo(position: Int) : CellInfo {
        var graphCellViewed = false
        /**
         * Position 0 is always cylinder 0's own row, so its type comes from cylinder 0's validity.
         */
        var cellType: CellType = if (sampleData.get(0).bValid) CellType.MINMAX else CellType.INVALID
        var i = 0
        var j = 0
        /**
         * Walks every earlier row, so each call costs O(position). Example with cylinder 0
         * expanded: position 1 takes the continue branch and returns GRAPH for cylinder 0, and
         * position 2 resets the flag, moves to cylinder 1 and returns its MINMAX or INVALID row.
         */
        for (p in 0 until position){
            // graphCellViewed makes an expanded cylinder yield exactly one graph row before the
            // walk advances to the next cylinder.
            if (!graphCellViewed && expandedCylinder[i]){
                graphCellViewed = true
                cellType = CellType.GRAPH
                continue
            }
            graphCellViewed = false
            i += 1
            // The continue above skips this, so a graph row keeps the index of the cylinder it
            // belongs to.
            j = i
            cellType = if (sampleData.get(i).bValid) CellType.MINMAX else CellType.INVALID
        }
        return CellInfo(cellType, j)
    }

    override fun getCount(): Int {
        return getElementNumber()
    }

    override fun getItem(position: Int): String {
        return ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Because the type is the CellType ordinal, ListView only hands back a recycled view inflated
     * from the same layout, which the when branches below rely on.
     */
    override fun getItemViewType(position: Int): Int {
        return getCellInfo(position).cellType.ordinal
    }

    override fun getViewTypeCount(): Int {
        return CellType.values().size
    }

    override fun getView(position: Int, convertView_: View?, parent: ViewGroup): View {
        val cellInfo = getCellInfo(position)
        var convertView = convertView_

        if (convertView == null) {
            convertView = inflater.inflate(cellInfo.cellType.layout, parent, false)!!
        }
        // StateListDrawable uses the first matching state, so the selected entry must come before
        // the enabled one, which a selected button also matches.
        val sl = StateListDrawable()
        sl.addState(intArrayOf(android.R.attr.state_selected), shareView.getDrawable(R.drawable.eepv700_retest_check_on))
        sl.addState(intArrayOf(android.R.attr.state_enabled), shareView.getDrawable(R.drawable.eepv700_retest_check_off))
        when(cellInfo.cellType){
            CellType.MINMAX -> {
                val cylinderTitle  = convertView.findViewById<TextView>(R.id.cylinderTitle)
                val recordTypeUnit = convertView.findViewById<TextView>(R.id.recordTypeUnit)

                // Compression rows are titled with the 1-based cylinder number, vacuum rows with
                // the mode name, and any other mode with the record option followed by the
                // pressure label.
                if (sampleData.recordMode == SettingsView.RecordMode.compression.ordinal) {
                    cylinderTitle.text = shareView.getString(R.string.Cylinder) + " " + (cellInfo.cylnIdx + 1)
                    recordTypeUnit.text = SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString
                } else if (sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
                    cylinderTitle.text = SettingsView.getRecordModeString(sampleData.recordMode)
                    recordTypeUnit.text = sampleData.unitString
                } else {
                    cylinderTitle.text = SettingsView.getRecordOptionString(sampleData.recordOption) + " " + shareView.getString(R.string.Pressure)
                    recordTypeUnit.text = sampleData.unitString
                }


                val maxValue = convertView.findViewById<TextView>(R.id.maxValue)
                val minValue = convertView.findViewById<TextView>(R.id.minValue)
                val expand = convertView.findViewById<ImageView>(R.id.expand)
                // A cylinder whose samples are all zero shows 0 for both values and hides its
                // expand icon.
                if ( sampleData.get(cellInfo.cylnIdx).bAllZero) {
                    maxValue.text = sampleData.value2Text(0.0)
                    minValue.text = sampleData.value2Text(0.0)
                    expand.visibility = View.INVISIBLE
                } else {
                    // While expanded, the values come from the cylinder's graph (drawValueMax,
                    // drawValueMin) instead of the sample's own min/max text.
                    maxValue.text = if (expandedCylinder[cellInfo.cylnIdx]) sampleData.value2Text(plotList[cellInfo.cylnIdx].drawValueMax.toDouble()) else sampleData.getMaxText(cellInfo.cylnIdx)
                    minValue.text = if (expandedCylinder[cellInfo.cylnIdx]) sampleData.value2Text(plotList[cellInfo.cylnIdx].drawValueMin.toDouble()) else sampleData.getMinText(cellInfo.cylnIdx)
                    expand.visibility = View.VISIBLE
                }
                // Striping follows the cylinder index, not the position, so an inserted graph row
                // does not flip the colours of the rows below it.
                convertView.setBackgroundColor(if (cellInfo.cylnIdx % 2 == 1) Color.rgb( 244, 245, 245 ) else Color.WHITE)
                expand.setImageResource(if (expandedCylinder[cellInfo.cylnIdx]) R.drawable.eepv700_shrink_mark else R.drawable.eepv700_expand_mark)
                val shareButton = convertView.findViewById<ImageView>(R.id.shareBtn)
                shareButton.isSelected = sampleData.get(cellInfo.cylnIdx).bShare
                shareButton.setImageDrawable(sl)
                // The tag is reset on every bind because a recycled button still carries the
                // cylinder index of its previous row; shareCheck reads it.
                shareButton.tag = cellInfo.cylnIdx
                shareButton.setOnClickListener {
                    MainActivity.buttonEffectPlay()
                    shareCheck(it)
                    // Rebinds all rows so each share button again reflects its sample's bShare.
                    this.notifyDataSetChanged()
                }
            }
            // Same title, unit, striping and share button as MINMAX, but with no min/max values or
            // expand icon.
            CellType.INVALID -> {
                val cylinderTitle  = convertView.findViewById<TextView>(R.id.cylinderTitle)
                val recordTypeUnit = convertView.findViewById<TextView>(R.id.recordTypeUnit)

                if (sampleData.recordMode == SettingsView.RecordMode.compression.ordinal) {
                    cylinderTitle.text = shareView.getString(R.string.Cylinder) + " " + (cellInfo.cylnIdx + 1)
                    recordTypeUnit.text = SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString
                } else if (sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
                    cylinderTitle.text = SettingsView.getRecordModeString(sampleData.recordMode)
                    recordTypeUnit.text = sampleData.unitString
                } else {
                    cylinderTitle.text = SettingsView.getRecordOptionString(sampleData.recordOption) + " " + shareView.getString(R.string.Pressure)
                    recordTypeUnit.text = sampleData.unitString
                }

                convertView.setBackgroundColor(if (cellInfo.cylnIdx % 2 == 1) Color.rgb( 244, 245, 245 ) else Color.WHITE)
                val shareButton = convertView.findViewById<ImageView>(R.id.shareBtn)
                shareButton.isSelected = sampleData.get(cellInfo.cylnIdx).bShare
                shareButton.setImageDrawable(sl)
                shareButton.tag = cellInfo.cylnIdx
                shareButton.setOnClickListener {
                    MainActivity.buttonEffectPlay()
                    shareCheck(it)
                    this.notifyDataSetChanged()
                }
            }

            CellType.GRAPH -> {
                // A View can have only one parent, so the graph is detached from the row that
                // showed it before, which may be a different recycled cell.
                var plotView = plotList[cellInfo.cylnIdx]
                try {
                    // The cast assumes the previous parent is a FrameLayout, and removeAllViews
                    // clears every child of that container, not just this graph.
                    if (plotView.parent != null) {
                        (plotView.parent as FrameLayout).removeAllViews()
                    }
                    val graphArea = convertView.findViewById<FrameLayout>(R.id.graphArea)
                    // A recycled graph cell may still hold another cylinder's graph.
                    graphArea.removeAllViews()
                    graphArea.addView(plotView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // On tablets the graph area height is set to the same 300dp used for the graph
                // frame.
                if (LayoutManager.mobileType == LayoutManager.MobileType.TABLET) convertView.findViewById<FrameLayout>(R.id.graphArea).layoutParams.height = shareView.dip(300)
                // A graph left invisible is made visible again through show(true) once it is
                // attached.
                if (plotView.visibility == View.INVISIBLE) {
                    plotView.show(true)
                }
            }
        }
        return convertView
    }


    /**
     * Toggles the button, then stores the new state in the bShare flag of the sample whose index
     * is in the button's tag.
     */
    fun shareCheck(button: View){
        button.isSelected = !button.isSelected
        sampleData.get(button.tag as Int).bShare = button.isSelected
        // Runs after bShare is written so shareView sees the updated selection when it
        // re-evaluates its next button.
        shareView.checkNextBtnState()
    }
}
